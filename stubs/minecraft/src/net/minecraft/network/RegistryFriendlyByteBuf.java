// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network;

/** The buffer every payload is written to (registries are not needed here). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
