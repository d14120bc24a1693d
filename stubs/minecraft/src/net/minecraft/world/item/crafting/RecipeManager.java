// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The crafting recipes of every data/<ns>/recipe/<path>.json on the classpath (id <ns>:<path>):
 * "minecraft:crafting_shaped" (pattern, key) and "minecraft:crafting_shapeless" (ingredients), with
 * {"item": id} ingredients (or arrays of them) and a result {"id", "count"}. Other types are skipped.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    /**
     * Recipes are read from the classpath once, when constructed, in this stub; Minecraft's
     * RecipeManager loads them from data packs on each resource reload.
     */
    public RecipeManager() {
        ClassLoader loader = RecipeManager.class.getClassLoader();
        for (String file : recipeFiles(loader)) {
            String rest = file.substring("data/".length());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rest.substring(0, rest.indexOf('/')),
                    rest.substring(rest.indexOf("/recipe/") + "/recipe/".length(), rest.length() - ".json".length()));
            // The first file found for an id wins here, whereas in Minecraft a recipe from a
            // higher data pack replaces a lower one.
            if (byName.containsKey(id)) continue;
            try (InputStream in = loader.getResourceAsStream(file); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Recipe<?> recipe = parse(JsonParser.parseReader(reader).getAsJsonObject());
                if (recipe != null) byName.put(id, new RecipeHolder<>(id, recipe));
            } catch (Exception e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        }
        LOGGER.info("Loaded {} recipes", byName.size());
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** Resource names data/<ns>/recipe/**.json in class-path folders and jars. */
    private static List<String> recipeFiles(ClassLoader loader) {
        List<String> files = new ArrayList<>();
        try {
            for (Enumeration<URL> roots = loader.getResources("data"); roots.hasMoreElements(); ) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path data = Path.of(url.toURI());
                    try (Stream<Path> paths = Files.walk(data)) {
                        paths.filter(Files::isRegularFile)
                                .map(p -> "data/" + data.relativize(p).toString().replace('\\', '/'))
                                .filter(RecipeManager::isRecipeFile).sorted().forEach(files::add);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        jar.stream().map(JarEntry::getName).filter(RecipeManager::isRecipeFile).sorted().forEach(files::add);
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            LOGGER.error("Couldn't list recipe files", e);
        }
        return files;
    }

    private static boolean isRecipeFile(String name) {
        String[] parts = name.split("/");
        return parts.length >= 4 && parts[0].equals("data") && parts[2].equals("recipe") && name.endsWith(".json");
    }

    private static Recipe<?> parse(JsonObject json) {
        // A missing type is guessed from the pattern key in this stub; Minecraft rejects a recipe
        // without a type.
        String type = json.has("type") ? json.get("type").getAsString()
                : json.has("pattern") ? "minecraft:crafting_shaped" : "minecraft:crafting_shapeless";
        switch (type) {
            case "minecraft:crafting_shaped": {
                List<String> pattern = new ArrayList<>();
                for (JsonElement row : json.getAsJsonArray("pattern")) pattern.add(row.getAsString());
                Map<Character, Ingredient> key = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet()) {
                    key.put(entry.getKey().charAt(0), ingredient(entry.getValue()));
                }
                int width = pattern.stream().mapToInt(String::length).max().orElse(0);
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (String row : pattern) {
                    for (int x = 0; x < width; x++) {
                        char c = x < row.length() ? row.charAt(x) : ' ';
                        if (c != ' ' && !key.containsKey(c)) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                        ingredients.add(c == ' ' ? Ingredient.EMPTY : key.get(c));
                    }
                }
                return new ShapedRecipe(width, pattern.size(), ingredients, result(json.getAsJsonObject("result")));
            }
            case "minecraft:crafting_shapeless": {
                NonNullList<Ingredient> ingredients = NonNullList.create();
                for (JsonElement element : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(element));
                return new ShapelessRecipe(ingredients, result(json.getAsJsonObject("result")));
            }
            default:
                // Smelting, smithing and other non-crafting types are dropped here, while
                // Minecraft loads them.
                LOGGER.debug("Skipping recipe type {}", type);
                return null;
        }
    }

    private static Ingredient ingredient(JsonElement json) {
        if (json.isJsonArray()) {
            List<Item> items = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) items.add(item(element.getAsJsonObject().get("item").getAsString()));
            return Ingredient.of(items.toArray(Item[]::new));
        }
        JsonObject object = json.getAsJsonObject();
        // Tag ingredients are refused in this stub; Minecraft also accepts {"tag": id}.
        if (!object.has("item")) throw new IllegalArgumentException("Only {\"item\": id} ingredients are supported here: " + json);
        return Ingredient.of(item(object.get("item").getAsString()));
    }

    private static ItemStack result(JsonObject json) {
        String id = json.has("id") ? json.get("id").getAsString() : json.get("item").getAsString();
        return new ItemStack(item(id), json.has("count") ? json.get("count").getAsInt() : 1);
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(id));
        if (item == null) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return item;
    }
}
