// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Registry kept in registration order; safe to read from any thread. */
public class MappedRegistry<T> implements Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<T, ResourceLocation> byValue = Collections.synchronizedMap(new IdentityHashMap<>());

    public MappedRegistry(String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /**
     * This returns a copied snapshot of the ids, unlike Minecraft, whose registry returns a live
     * unmodifiable view.
     */
    @Override
    public Set<ResourceLocation> keySet() {
        synchronized (byId) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }

    /**
     * This stub never freezes, so entries are accepted at any time; Minecraft rejects registration
     * once the registry is frozen.
     */
    @Override
    public synchronized T register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + name);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in registry " + name + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Stream<T> stream() {
        synchronized (byId) {
            return byId.values().stream().toList().stream();
        }
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
