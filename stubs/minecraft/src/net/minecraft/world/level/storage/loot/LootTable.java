// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table read from data/<ns>/loot_table/<path>.json on the classpath: pools of "minecraft:item"
 * entries (weight, optional "minecraft:set_count"); conditions are not checked.
 */
public class LootTable {
    private static final Logger LOGGER = LoggerFactory.getLogger(LootTable.class);
    /** The table of ids without a data file. */
    public static final LootTable EMPTY = new LootTable(List.of());
    private static final Map<ResourceLocation, LootTable> LOADED = new ConcurrentHashMap<>();

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** The table with this id (e.g. valdalor:blocks/ha_server), or EMPTY when there is no such file. */
    public static LootTable load(ResourceLocation id) {
        return LOADED.computeIfAbsent(id, LootTable::read);
    }

    /** One roll of every pool. */
    public List<ItemStack> getRandomItems() {
        List<ItemStack> drops = new ArrayList<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (Pool pool : pools) {
            int totalWeight = pool.entries.stream().mapToInt(Entry::weight).sum();
            int rolls = random.nextInt(pool.minRolls, pool.maxRolls + 1);
            for (int i = 0; i < rolls && totalWeight > 0; i++) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries) {
                    pick -= entry.weight;
                    if (pick < 0) {
                        int count = random.nextInt(entry.minCount, entry.maxCount + 1);
                        // This stub keeps stacks above the item's maximum stack size whole.
                        // Minecraft's loot tables split them into several stacks.
                        if (count > 0) drops.add(new ItemStack(entry.item, count));
                        break;
                    }
                }
            }
        }
        return drops;
    }

    private static LootTable read(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
        InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return EMPTY;
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            List<Pool> pools = new ArrayList<>();
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("pools")) {
                for (JsonElement p : root.getAsJsonArray("pools")) {
                    JsonObject pool = p.getAsJsonObject();
                    // This stub ignores bonus_rolls and luck. Minecraft adds bonus rolls scaled by
                    // the player's luck to each pool.
                    int[] rolls = range(pool.get("rolls"));
                    List<Entry> entries = new ArrayList<>();
                    for (JsonElement e : pool.getAsJsonArray("entries")) {
                        Entry entry = entry(e.getAsJsonObject(), id);
                        if (entry != null) entries.add(entry);
                    }
                    pools.add(new Pool(rolls[0], rolls[1], entries));
                }
            }
            return new LootTable(pools);
        } catch (Exception e) {
            LOGGER.error("Couldn't parse loot table {} ({})", id, path, e);
            return EMPTY;
        }
    }

    private static Entry entry(JsonObject json, ResourceLocation table) {
        if (!"minecraft:item".equals(json.get("type").getAsString())) {
            LOGGER.warn("Loot table {}: entry type {} is not supported here", table, json.get("type"));
            return null;
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(json.get("name").getAsString()));
        if (item == null) {
            LOGGER.warn("Loot table {}: unknown item {}", table, json.get("name"));
            return null;
        }
        int[] count = {1, 1};
        if (json.has("functions")) {
            for (JsonElement f : json.getAsJsonArray("functions")) {
                JsonObject function = f.getAsJsonObject();
                if ("minecraft:set_count".equals(function.get("function").getAsString())) count = range(function.get("count"));
            }
        }
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        return new Entry(item, weight, count[0], count[1]);
    }

    /** A number provider: a number, {"value": n} or {"min": a, "max": b}. */
    private static int[] range(JsonElement json) {
        if (json == null) return new int[] {1, 1};
        if (json.isJsonPrimitive()) return new int[] {json.getAsInt(), json.getAsInt()};
        JsonObject o = json.getAsJsonObject();
        if (o.has("value")) return new int[] {o.get("value").getAsInt(), o.get("value").getAsInt()};
        int min = Math.max(0, Math.round(o.get("min").getAsFloat()));
        return new int[] {min, Math.max(min, Math.round(o.get("max").getAsFloat()))};
    }

    private record Pool(int minRolls, int maxRolls, List<Entry> entries) {
    }

    private record Entry(Item item, int weight, int minCount, int maxCount) {
    }
}
