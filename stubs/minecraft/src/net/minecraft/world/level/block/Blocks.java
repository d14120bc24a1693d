// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mod and its tests use, registered (with their block items) when this class loads. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()), false);
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()), true);
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(BlockBehaviour.Properties.of()), true);
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(BlockBehaviour.Properties.of()), true);

    private static Block register(String name, Block block, boolean withItem) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        BuiltInRegistries.BLOCK.register(id, block);
        if (withItem) BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
        return block;
    }

    /** Loads the class (and so registers the blocks). */
    public static void bootstrap() {
    }
}
