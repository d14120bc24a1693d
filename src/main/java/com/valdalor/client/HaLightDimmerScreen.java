package com.valdalor.client;

import com.valdalor.network.packet.OpenHaDimmerScreenPacket;
import com.valdalor.network.packet.SetHaLightBrightnessPacket;
import com.valdalor.network.packet.SetHaLightColorPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client screen for a Home Assistant dimmer: a brightness slider plus, when the entity reports
 * support for them in {@link OpenHaDimmerScreenPacket}, color swatches and warm/cool white
 * buttons. Every control sends its packet to the server. {@link #matches} tells which block this
 * screen belongs to.
 */
public class HaLightDimmerScreen extends Screen {

    /** Slider drags are throttled to one command per this many milliseconds. */
    private static final long SEND_THROTTLE_MILLIS = 150;

    /** Quick color swatches (RGB): red, orange, yellow, green, cyan, blue, purple, pink. */
    private static final int[] COLOR_PRESETS = {
            0xFF0000, 0xFF8800, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0080FF, 0x8800FF, 0xFF00AA,
    };

    /** "Warm white" color-temperature preset, in Kelvin. */
    private static final int WARM_WHITE_KELVIN = 2700;
    /** "Cool white" color-temperature preset, in Kelvin. */
    private static final int COOL_WHITE_KELVIN = 6500;

    private final BlockPos pos;
    private final String entityId;
    /** Brightness the slider starts at, 0–100 (0 when the light reports itself as off). */
    private final int initialPct;
    private final boolean supportsColor;
    private final boolean supportsColorTemp;

    public HaLightDimmerScreen(OpenHaDimmerScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_dimmer.title"));
        this.pos = initial.pos();
        this.entityId = initial.entityId();
        // An off light opens with the slider at 0, whatever brightness it last reported, so the
        // label reads off.
        this.initialPct = initial.on() ? initial.brightnessPct() : 0;
        this.supportsColor = initial.supportsColor();
        this.supportsColorTemp = initial.supportsColorTemp();
    }

    /** True when this screen is bound to the given block. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int top = height / 2 - 10;

        addRenderableWidget(new BrightnessSlider(centerX - 100, top, 200, 20, initialPct));

        int y = top + 34;
        if (supportsColor) {
            int swatchSize = 20;
            int gap = 4;
            // Centres the row: 8 swatches of 20 px plus 7 gaps of 4 px make 188 px, so the row
            // starts 94 px left of centre.
            int rowWidth = COLOR_PRESETS.length * swatchSize + (COLOR_PRESETS.length - 1) * gap;
            int x = centerX - rowWidth / 2;
            for (int i = 0; i < COLOR_PRESETS.length; i++) {
                // Copied into a per-iteration local so each swatch's lambda sends its own colour;
                // the loop index is not effectively final.
                int rgb = COLOR_PRESETS[i];
                // The same colour packet carries an RGB value with false here and a Kelvin value
                // with true in the white buttons.
                addRenderableWidget(new ColorSwatchButton(x + i * (swatchSize + gap), y, swatchSize, swatchSize, rgb,
                        b -> PacketDistributor.sendToServer(new SetHaLightColorPacket(pos, false, rgb))));
            }
            // The white buttons go below the swatches; without colour support they take the swatch
            // row's place.
            y += swatchSize + 10;
        }
        if (supportsColorTemp) {
            int buttonWidth = 90;
            int gap = 8;
            // Two 90 px buttons and an 8 px gap also make 188 px, so this row lines up with the
            // swatch row.
            int rowWidth = buttonWidth * 2 + gap;
            int x = centerX - rowWidth / 2;
            addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_dimmer.warm_white"),
                            b -> PacketDistributor.sendToServer(
                                    new SetHaLightColorPacket(pos, true, WARM_WHITE_KELVIN)))
                    .bounds(x, y, buttonWidth, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_dimmer.cool_white"),
                            b -> PacketDistributor.sendToServer(
                                    new SetHaLightColorPacket(pos, true, COOL_WHITE_KELVIN)))
                    .bounds(x + buttonWidth + gap, y, buttonWidth, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dimmed backdrop is drawn first so the widgets paint over it.
        graphics.fill(0, 0, width, height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        // Must match top in init so the title and entity id sit above the slider.
        int top = height / 2 - 10;
        graphics.drawCenteredString(font, title, centerX, top - 34, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal(entityId), centerX, top - 22, 0x808080);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the screen is open.
        return false;
    }

    /** Brightness slider, 0–100 %; commands live-throttled while dragging, once more on release. */
    private final class BrightnessSlider extends AbstractSliderButton {

        /** {@link System#currentTimeMillis} of the last packet sent while dragging. */
        private long lastSentAtMillis;

        BrightnessSlider(int x, int y, int width, int height, int initialPct) {
            // The slider value runs 0.0–1.0, so 75 % starts at 0.75.
            super(x, y, width, height, Component.empty(), initialPct / 100.0);
            // The label is built here because the constructor passes an empty message.
            updateMessage();
        }

        private int pct() {
            // Rounds to whole percent, so a value of 0.555 shows and sends 56.
            return (int) Math.round(value * 100);
        }

        @Override
        protected void updateMessage() {
            int pct = pct();
            setMessage(pct <= 0
                    ? Component.translatable("screen.valdalor.ha_dimmer.off")
                    : Component.translatable("screen.valdalor.ha_dimmer.brightness_pct", pct));
        }

        @Override
        protected void applyValue() {
            long now = System.currentTimeMillis();
            // The first drag always sends, because lastSentAtMillis starts at 0. Values that fall
            // inside the window are dropped, not queued.
            if (now - lastSentAtMillis >= SEND_THROTTLE_MILLIS) {
                lastSentAtMillis = now;
                send();
            }
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            super.onRelease(mouseX, mouseY);
            // Sends unconditionally so the final position reaches the server even when the
            // throttle dropped it. This can repeat the last throttled value.
            send();
        }

        private void send() {
            int pct = pct();
            // Brightness 0 also clears the on flag, so dragging to the left end turns the light
            // off.
            PacketDistributor.sendToServer(new SetHaLightBrightnessPacket(pos, pct, pct > 0));
        }
    }

    /** A flat color swatch; hovered or focused swatches get a white outline, others a dark gray one. */
    private static final class ColorSwatchButton extends Button {

        private final int rgb;

        ColorSwatchButton(int x, int y, int width, int height, int rgb, OnPress onPress) {
            super(x, y, width, height, Component.empty(), onPress, DEFAULT_NARRATION);
            this.rgb = rgb;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // The presets carry no alpha byte; forcing it to 0xFF keeps the fill opaque.
            graphics.fill(x, y, x + w, y + h, 0xFF000000 | rgb);
            int border = isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF404040;
            // One-pixel border drawn over the fill's edges: top, bottom, left, then right.
            graphics.fill(x, y, x + w, y + 1, border);
            graphics.fill(x, y + h - 1, x + w, y + h, border);
            graphics.fill(x, y, x + 1, y + h, border);
            graphics.fill(x + w - 1, y, x + w, y + h, border);
        }
    }
}
