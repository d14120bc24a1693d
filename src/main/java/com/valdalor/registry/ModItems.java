/*
 * Declares the mod's item registrations under the "valdalor" namespace: one plain BlockItem for
 * each listed block holder from ModBlocks, plus a custom link tool item. All entries are static
 * finals queued on the shared ITEMS register when the class loads. Each DeferredItem stays a
 * handle whose item exists only after the register has run on the mod event bus.
 */
package com.valdalor.registry;

import com.valdalor.item.HaLinkToolItem;

import net.minecraft.world.item.BlockItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** BlockItem + link-tool item registrations. */
public final class ModItems {
    /**
     * Entries are only created once this register is attached to the mod event bus; the "valdalor"
     * namespace becomes the item ids' prefix.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("valdalor");

    /**
     * registerSimpleBlockItem gives each BlockItem the same id as its block, with default item
     * properties, so these lines need no names of their own.
     */
    public static final DeferredItem<BlockItem> HA_SERVER = ITEMS.registerSimpleBlockItem(ModBlocks.HA_SERVER);
    public static final DeferredItem<BlockItem> HA_LIGHT_SWITCH = ITEMS.registerSimpleBlockItem(ModBlocks.HA_LIGHT_SWITCH);
    public static final DeferredItem<BlockItem> HA_CONTROLLER = ITEMS.registerSimpleBlockItem(ModBlocks.HA_CONTROLLER);
    public static final DeferredItem<BlockItem> HA_SENSOR_SCREEN = ITEMS.registerSimpleBlockItem(ModBlocks.HA_SENSOR_SCREEN);
    public static final DeferredItem<BlockItem> HA_SENSOR = ITEMS.registerSimpleBlockItem(ModBlocks.HA_SENSOR);
    public static final DeferredItem<BlockItem> HA_MOTION_SENSOR = ITEMS.registerSimpleBlockItem(ModBlocks.HA_MOTION_SENSOR);
    public static final DeferredItem<BlockItem> HA_COVER = ITEMS.registerSimpleBlockItem(ModBlocks.HA_COVER);
    public static final DeferredItem<BlockItem> HA_THERMOSTAT = ITEMS.registerSimpleBlockItem(ModBlocks.HA_THERMOSTAT);
    public static final DeferredItem<BlockItem> HA_ACTION = ITEMS.registerSimpleBlockItem(ModBlocks.HA_ACTION);
    public static final DeferredItem<BlockItem> HA_VACUUM_DOCK = ITEMS.registerSimpleBlockItem(ModBlocks.HA_VACUUM_DOCK);
    public static final DeferredItem<BlockItem> HA_VACUUM_ROBOT = ITEMS.registerSimpleBlockItem(ModBlocks.HA_VACUUM_ROBOT);
    public static final DeferredItem<BlockItem> HA_MEDIA_PLAYER = ITEMS.registerSimpleBlockItem(ModBlocks.HA_MEDIA_PLAYER);
    public static final DeferredItem<BlockItem> HA_CAMERA = ITEMS.registerSimpleBlockItem(ModBlocks.HA_CAMERA);
    /**
     * The tool's constructor must accept Item.Properties, so the item id becomes
     * "valdalor:ha_link_tool".
     */
    public static final DeferredItem<HaLinkToolItem> HA_LINK_TOOL =
            ITEMS.registerItem("ha_link_tool", HaLinkToolItem::new);

    /**
     * Only the static handles are used, so the class is never instantiated.
     */
    private ModItems() {}
}
