// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe with its id (the data file's namespace and path). */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
