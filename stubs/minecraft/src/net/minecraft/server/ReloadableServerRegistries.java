// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    /** The loot tables of the data files (data/<ns>/loot_table/<path>.json), loaded on first use. */
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new ConcurrentHashMap<>();

        /** The table, or {@link LootTable#EMPTY} when there is no such file. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key.location(), id -> {
                LootTable table = LootTable.load(id);
                return table == null ? LootTable.EMPTY : table;
            });
        }
    }
}
