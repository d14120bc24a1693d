// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/** The en_us translations of every namespace found under assets/ on the classpath. */
public class Language {
    /**
     * Values are kept exactly as the JSON strings read, whereas Minecraft's loader also rewrites
     * %d and %f style format specifiers to %s.
     */
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    private static Map<String, String> load() {
        ClassLoader loader = Language.class.getClassLoader();
        Map<String, String> entries = new HashMap<>();
        try {
            Set<String> namespaces = new TreeSet<>(Set.of("minecraft", "valdalor"));
            for (URL root : Collections.list(loader.getResources("assets"))) namespaces.addAll(list(root.toURI()));
            for (String ns : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                for (URL file : Collections.list(files)) {
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure stops the load with an IllegalStateException here, while
            // Minecraft's default loader logs the error and goes on.
            throw new IllegalStateException("Could not load the en_us language files", e);
        }
        return entries;
    }

    /** Sub-folder names of an assets/ folder, in a directory or inside a jar. */
    private static Set<String> list(URI assets) throws IOException {
        Set<String> names = new TreeSet<>();
        if (assets.getScheme().equals("jar")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(assets, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(assets);
            }
            collect(fs.provider().getPath(assets), names);
        } else if (assets.getScheme().equals("file")) {
            collect(Path.of(assets), names);
        }
        return names;
    }

    private static void collect(Path dir, Set<String> names) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString().replace("/", "")));
        }
    }
}
