// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (items and blocks). */
public interface ItemLike {
    Item asItem();
}
