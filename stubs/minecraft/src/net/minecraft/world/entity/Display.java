// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** Block and item display entities: they only keep what they show ("block_state", "item", "transformation"). */
public class Display extends Entity {
    private static final String[] KEYS = {"block_state", "item", "transformation"};
    private final CompoundTag shown = new CompoundTag();

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (String key : KEYS) {
            if (shown.contains(key)) tag.put(key, shown.getCompound(key));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        for (String key : KEYS) {
            if (tag.contains(key)) shown.put(key, tag.getCompound(key));
        }
    }
}
