// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The game's registries. The vanilla blocks and items are registered when this class loads. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>("block");
    public static final Registry<Item> ITEM = new MappedRegistry<>("item");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>("block_entity_type");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>("creative_mode_tab");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>("entity_type");

    static {
        Blocks.bootstrap();
        Items.bootstrap();
    }
}
