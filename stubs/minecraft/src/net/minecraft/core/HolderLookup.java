// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core;

/** Registry lookups handed to save/load; nothing here needs more than the type. */
public interface HolderLookup<T> {
    interface Provider {
    }
}
