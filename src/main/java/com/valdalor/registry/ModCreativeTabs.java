/*
 * Registers one creative tab, valdalor:main, with a title taken from the itemGroup.valdalor
 * language key and the server item as its icon, listing the mod's items. The icon and item lambdas
 * run only when the tab is built or shown, by which point the items exist, so the class can refer
 * to ModItems without ordering concerns at load time.
 */
package com.valdalor.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(BuiltInRegistries.CREATIVE_MODE_TAB, "valdalor");

    public static final Supplier<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.valdalor"))
                    .icon(() -> new ItemStack(ModItems.HA_SERVER.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in this accept order, starting with the server.
                        output.accept(ModItems.HA_SERVER.get());
                        output.accept(ModItems.HA_LIGHT_SWITCH.get());
                        output.accept(ModItems.HA_CONTROLLER.get());
                        output.accept(ModItems.HA_SENSOR_SCREEN.get());
                        output.accept(ModItems.HA_SENSOR.get());
                        output.accept(ModItems.HA_MOTION_SENSOR.get());
                        output.accept(ModItems.HA_COVER.get());
                        output.accept(ModItems.HA_THERMOSTAT.get());
                        output.accept(ModItems.HA_ACTION.get());
                        output.accept(ModItems.HA_VACUUM_DOCK.get());
                        output.accept(ModItems.HA_VACUUM_ROBOT.get());
                        output.accept(ModItems.HA_MEDIA_PLAYER.get());
                        output.accept(ModItems.HA_CAMERA.get());
                        // The link tool is the only entry here with no matching block in
                        // ModBlocks.
                        output.accept(ModItems.HA_LINK_TOOL.get());
                    }).build());

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModCreativeTabs() {
    }
}
