// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.properties.Property;

/** Every state of an owner: one canonical object per combination of property values. */
public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // In this stub, properties keep the order in which they were added, and that order sets
        // the order of getValues and toString. Minecraft sorts them by name.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        List<Map<Property<?>, Comparable<?>>> combinations = List.of(Map.of());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            Map<Property<?>, Comparable<?>> fixed = Collections.unmodifiableMap(values);
            states.put(fixed, factory.create(owner, fixed));
        }
    }

    /** The first state (every property at its first value). */
    public S any() {
        return states.values().iterator().next();
    }

    @Nullable
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The canonical state with exactly these values. */
    S state(Map<Property<?>, Comparable<?>> values) {
        S state = states.get(values);
        if (state == null) throw new IllegalArgumentException("No state " + values + " for " + owner);
        return state;
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * This stub only rejects duplicate names. Minecraft also rejects property and value names
         * made of anything other than lowercase letters, digits and underscores.
         */
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> property : props) {
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has two properties named " + property.getName());
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
