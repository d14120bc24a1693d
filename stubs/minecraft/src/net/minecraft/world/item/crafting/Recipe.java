// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;

/** A recipe over input T (for crafting: the grid's stacks). */
public interface Recipe<T> {
    NonNullList<Ingredient> getIngredients();
}
