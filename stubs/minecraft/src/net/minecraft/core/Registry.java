// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Id to value map of one kind of game content. */
public interface Registry<T> extends Iterable<T> {
    @Nullable
    ResourceLocation getKey(T value);

    @Nullable
    T get(@Nullable ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    /** Stand-in addition: adds an entry; a second value under the same id, or the same value twice, fails. */
    T register(ResourceLocation id, T value);
}
