/*
 * Shows one media player block's state and sends its controls to the server. The constructor
 * copies the opening packet's fields, and applyState later overwrites the same fields. render
 * reads those fields on every frame, so an update shows up on the next frame without rebuilding
 * any widgets. Each button sends a packet carrying only the block position plus a command string
 * or a volume. matches lets incoming updates find the screen bound to their block.
 */
package com.valdalor.client;

import com.valdalor.network.packet.HaMediaStatePacket;
import com.valdalor.network.packet.MediaControlPacket;
import com.valdalor.network.packet.OpenHaMediaScreenPacket;
import com.valdalor.network.packet.SetMediaVolumePacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The media player screen — play/pause, previous/next, volume, and what is playing. Opened from
 * {@link OpenHaMediaScreenPacket}; later {@link HaMediaStatePacket} updates refresh what it shows
 * via {@link #applyState}.
 */
public class HaMediaScreen extends Screen {

    /** Volume change per button press, in percent. */
    private static final int VOLUME_STEP = 10;

    private final BlockPos pos;
    private final String entityId;

    /** Current state, as last received from the server. */
    private String state;
    private String mediaTitle;
    /**
     * Kept between 0 and 100 by sendVolume, but only applyState and the constructor can set it to
     * any other value.
     */
    private int volumePct;

    public HaMediaScreen(OpenHaMediaScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_media.title"));
        this.pos = initial.pos();
        this.entityId = initial.entityId();
        this.state = initial.state();
        this.mediaTitle = initial.mediaTitle();
        this.volumePct = initial.volumePct();
    }

    /** True when this screen is bound to the given block. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    /** Takes a fresh update of this entity's state, repainting without closing the screen. */
    public void applyState(HaMediaStatePacket update) {
        // Only the fields change; the volume buttons read volumePct at the moment they are
        // pressed, so they pick up the new value too.
        this.state = update.state();
        this.mediaTitle = update.mediaTitle();
        this.volumePct = update.volumePct();
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Must equal the y computed in render, or the labels drift away from the buttons.
        int y = height / 2 - 30;

        // Previous (40 wide), play/pause (80) and next (40) sit 4 pixels apart, spanning
        // centerX-84 to centerX+84.
        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_media.previous"),
                        b -> PacketDistributor.sendToServer(new MediaControlPacket(pos, "previous")))
                .bounds(centerX - 84, y, 40, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_media.play_pause"),
                        b -> PacketDistributor.sendToServer(new MediaControlPacket(pos, "play_pause")))
                .bounds(centerX - 40, y, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_media.next"),
                        b -> PacketDistributor.sendToServer(new MediaControlPacket(pos, "next")))
                .bounds(centerX + 44, y, 40, 20).build());

        // The target is computed from the local volume, so quick repeated presses accumulate even
        // before the server answers.
        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_media.volume_down"),
                        b -> sendVolume(volumePct - VOLUME_STEP))
                .bounds(centerX - 84, y + 28, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_media.volume_up"),
                        b -> sendVolume(volumePct + VOLUME_STEP))
                .bounds(centerX + 4, y + 28, 80, 20).build());
    }

    private void sendVolume(int newPct) {
        // The local value is updated before sending: at 95, "up" gives 105, which is stored and
        // sent as 100; at 5, "down" gives 0.
        volumePct = Math.max(0, Math.min(100, newPct));
        PacketDistributor.sendToServer(new SetMediaVolumePacket(pos, volumePct));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        int y = height / 2 - 30;
        // Title, entity id and state sit above the buttons; the title and volume lines sit below
        // the volume row at y+28.
        graphics.drawCenteredString(font, title, centerX, y - 46, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.literal(entityId), centerX, y - 34, 0x808080);
        graphics.drawCenteredString(font,
                Component.translatable("screen.valdalor.ha_media.state", stateLabel()),
                centerX, y - 20, 0xAAAAAA);
        // A blank title hides the now-playing line entirely.
        if (!mediaTitle.isBlank()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.valdalor.ha_media.now_playing", mediaTitle),
                    centerX, y + 54, 0x808080);
        }
        graphics.drawCenteredString(font,
                Component.translatable("screen.valdalor.ha_media.volume", volumePct),
                centerX, y + 68, 0xAAAAAA);
    }

    private Component stateLabel() {
        // Unknown states show as "unavailable" rather than as an empty label.
        return switch (state.toLowerCase(Locale.ROOT)) {
            case "playing" -> Component.translatable("screen.valdalor.ha_media.state.playing");
            case "paused" -> Component.translatable("screen.valdalor.ha_media.state.paused");
            case "idle" -> Component.translatable("screen.valdalor.ha_media.state.idle");
            case "off" -> Component.translatable("screen.valdalor.ha_media.state.off");
            default -> Component.translatable("screen.valdalor.ha_media.state.unavailable");
        };
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the screen is open.
        return false;
    }
}
