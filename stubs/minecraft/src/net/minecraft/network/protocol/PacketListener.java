// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.protocol;

/** The side a packet is handled on. */
public interface PacketListener {
}
