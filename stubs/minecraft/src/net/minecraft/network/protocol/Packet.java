// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.protocol;

/** A game packet for listener type T. */
public interface Packet<T extends PacketListener> {
}
