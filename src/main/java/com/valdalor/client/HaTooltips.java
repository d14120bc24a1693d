package com.valdalor.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Grey description lines under each Home Assistant item's name in the tooltip, via a plain
 * {@link ItemTooltipEvent} listener.
 *
 * <p>The descriptions live under {@code tooltip.valdalor.<registry-path>}; items outside the
 * {@code valdalor} namespace are left alone.
 */
public final class HaTooltips {

    private HaTooltips() {}

    public static void onTooltip(ItemTooltipEvent event) {
        // Items outside the valdalor namespace are left untouched.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!"valdalor".equals(id.getNamespace())) {
            return;
        }
        String key = "tooltip.valdalor." + id.getPath();
        // Items without a translation get no extra lines.
        if (!I18n.exists(key)) {
            return;
        }
        // Index 1 places the line directly under the item name at index 0.
        event.getToolTip().add(1, Component.translatable(key).withStyle(ChatFormatting.GRAY));
        // Optional second line.
        if (I18n.exists(key + ".2")) {
            event.getToolTip().add(2, Component.translatable(key + ".2").withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
