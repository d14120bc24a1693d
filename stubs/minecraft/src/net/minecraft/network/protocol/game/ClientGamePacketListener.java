// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/** The client side of the game connection. */
public interface ClientGamePacketListener extends PacketListener {
}
