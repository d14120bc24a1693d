// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core.component;

/** Key of one kind of data an ItemStack can carry. */
public interface DataComponentType<T> {
}
