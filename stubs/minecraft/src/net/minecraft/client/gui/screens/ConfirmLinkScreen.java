// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before opening a link. There is no browser here: either button returns to the last screen. */
public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    public ConfirmLinkScreen(Screen lastScreen, String url) {
        super(Component.literal("Do you want to open the following website?"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> {
            onClose();
        }).bounds(width / 2 - 102, height / 2 + 10, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 2, height / 2 + 10, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, height / 2 - 30, 0xFFFFFF);
        graphics.drawCenteredString(font, url, width / 2, height / 2 - 15, 0xAAAAAA);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
