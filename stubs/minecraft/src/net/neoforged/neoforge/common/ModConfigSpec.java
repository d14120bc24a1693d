// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.neoforged.fml.config.IConfigSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

/**
 * A config file's values. Each value is its default until a file is loaded; a loaded file sets the values it
 * holds with the right type and within range, and the others keep their default. An absent file is written
 * with every default and its comments.
 */
public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    @Override
    public void load(Path file) {
        values.forEach(v -> v.value = null);
        try {
            if (Files.notExists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, defaultsToml());
                return;
            }
            TomlParseResult toml = Toml.parse(file);
            toml.errors().forEach(e -> LOGGER.warn("{}: {}", file, e.toString()));
            // A value that fails convert falls back to its default but the file is left as it is,
            // whereas NeoForge corrects such a file and saves it back.
            for (ConfigValue<?> v : values) v.load(toml.get(v.path));
        } catch (IOException e) {
            LOGGER.warn("Could not read or write {}; using the defaults", file, e);
        }
    }

    private String defaultsToml() {
        // Top-level values first: in TOML everything after a [section] header belongs to that section.
        Map<List<String>, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        bySection.put(List.of(), new ArrayList<>());
        sectionComments.keySet().forEach(s -> bySection.put(s, new ArrayList<>()));
        values.forEach(v -> bySection.get(v.path.subList(0, v.path.size() - 1)).add(v));
        StringBuilder out = new StringBuilder();
        bySection.forEach((section, list) -> {
            String indent = "\t".repeat(section.size());
            if (!section.isEmpty()) {
                comment(out, "", sectionComments.get(section));
                out.append('[').append(String.join(".", section)).append("]\n");
            }
            for (ConfigValue<?> v : list) {
                comment(out, indent, v.comment);
                if (v.range() != null) comment(out, indent, v.range());
                out.append(indent).append(v.path.get(v.path.size() - 1)).append(" = ").append(toml(v.defaultValue)).append('\n');
            }
            out.append('\n');
        });
        return out.toString();
    }

    private static void comment(StringBuilder out, String indent, String... lines) {
        for (String line : lines) out.append(indent).append('#').append(line).append('\n');
    }

    private static String toml(Object value) {
        if (value instanceof List<?> list) return list.stream().map(ModConfigSpec::toml).collect(Collectors.joining(", ", "[", "]"));
        if (value instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        return String.valueOf(value);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            if (comment.length > 0 || !sectionComments.containsKey(path)) sectionComments.put(List.copyOf(path), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(this, name, def, min, max));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(this, name, def, min, max));
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(this, name, def));
        }

        /**
         * newElement is ignored here, whereas NeoForge uses it to create the entries a player adds
         * to the list in the configuration screen.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def,
                Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<List<? extends T>>(this, name, List.copyOf(def)) {
                @Override
                @SuppressWarnings("unchecked")
                List<? extends T> convert(Object raw) {
                    if (!(raw instanceof TomlArray array)) return null;
                    List<Object> list = array.toList();
                    return list.stream().allMatch(validator) ? (List<? extends T>) List.copyOf(list) : null;
                }
            });
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String[] comment;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(Builder builder, String name, T defaultValue) {
            List<String> path = new ArrayList<>(builder.path);
            path.add(name);
            this.path = List.copyOf(path);
            this.comment = builder.comment;
            this.defaultValue = defaultValue;
        }

        /** The loaded value, or the default when none was loaded. */
        @Override
        public T get() {
            // Before any load this gives the default, whereas NeoForge's ConfigValue.get throws an
            // IllegalStateException when the config has not been loaded yet.
            T v = value;
            return v == null ? defaultValue : v;
        }

        public List<String> getPath() {
            return path;
        }

        /** The value read from the file, or null when it has the wrong type or is out of range. */
        abstract T convert(Object raw);

        String range() {
            return null;
        }

        void load(Object raw) {
            value = raw == null ? null : convert(raw);
            if (raw != null && value == null) {
                LOGGER.warn("Config value {} = {} is invalid; using the default {}", String.join(".", path),
                        raw instanceof TomlArray array ? array.toList() : raw, defaultValue);
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Builder builder, String name, int def, int min, int max) {
            super(builder, name, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            // A number outside min..max gives null here, so the default is used, whereas NeoForge
            // clamps it to the nearest bound during correction; the same holds for DoubleValue.
            return raw instanceof Long l && l >= min && l <= max ? (int) (long) l : null;
        }

        @Override
        String range() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Builder builder, String name, double def, double min, double max) {
            super(builder, name, def);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null;
        }

        @Override
        String range() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String name, boolean def) {
            super(builder, name, def);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }
}
