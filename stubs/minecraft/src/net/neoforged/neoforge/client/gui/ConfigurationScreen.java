// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Lists the current value of every config value of the mod, one line each, with a Done button back to the parent. */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    /**
     * Draws each value only as read-only text, whereas NeoForge's ConfigurationScreen builds
     * editable option widgets and subscreens for sections.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        int y = 40;
        for (ModConfig config : mod.getConfigs()) {
            if (!(config.getSpec() instanceof ModConfigSpec spec)) continue;
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                String name = value.getPath().get(value.getPath().size() - 1);
                String key = mod.getModId() + ".configuration." + name;
                String label = Language.getInstance().has(key) ? Language.getInstance().getOrDefault(key) : String.join(".", value.getPath());
                graphics.drawString(font, label + ": " + value.get(), 20, y, 0xFFFFFF, false);
                y += 12;
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
