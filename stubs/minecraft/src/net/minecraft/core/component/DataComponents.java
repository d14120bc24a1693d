// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/** The item data components in use. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>() {
        @Override
        public String toString() {
            return "minecraft:custom_data";
        }
    };
}
