/*
 * Shows a non-pausing editor for one camera block entity, seeded from an OpenHaCameraScreenPacket
 * snapshot. init lays out two text boxes, two AngleSliders, an interval box and three buttons.
 * Once the widgets exist they hold the live values, and init reads them back before rebuilding so
 * edits survive a resize. submit checks the interval and camera id, reports a problem through
 * statusLine (drawn by render), or else sends one SetHaCameraSettingsPacket and closes.
 * AngleSlider converts between the slider's 0..1 position and degrees, and relabels itself through
 * a formatter function.
 */
package com.valdalor.client;

import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.network.packet.OpenHaCameraScreenPacket;
import com.valdalor.network.packet.SetHaCameraSettingsPacket;

import java.util.Locale;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client GUI for configuring a camera block entity: camera id, friendly name,
 * compass direction + tilt (clamped sliders instead of free typing), a button
 * that copies the player's current view, and the snapshot interval/enabled
 * state. On save, sends one {@link SetHaCameraSettingsPacket}. Does not
 * pause the game.
 */
public class HaCameraScreen extends Screen {
    /**
     * Block position of the edited block entity; it is sent back in the save packet and checked by
     * matches.
     */
    private final BlockPos pos;
    /**
     * Used only on the first init, before cameraIdBox exists; later inits take the text from the
     * old box instead.
     */
    private final String initialCameraId;
    private final String initialFriendlyName;
    /**
     * Mutable because init copies the sliders' current angles back into these before it replaces
     * the sliders.
     */
    private float yawValue;
    private float pitchValue;
    private final int initialIntervalSeconds;
    private boolean enabled;

    private EditBox cameraIdBox;
    private EditBox friendlyNameBox;
    private AngleSlider yawSlider;
    private AngleSlider pitchSlider;
    private EditBox intervalBox;
    private Button enabledButton;
    private Button saveButton;

    private Component statusLine = Component.literal("");

    public HaCameraScreen(OpenHaCameraScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_camera.title"));
        this.pos = initial.pos();
        this.initialCameraId = initial.cameraId();
        this.initialFriendlyName = initial.friendlyName();
        // Wraps yaw into [0, 360). For example -90 % 360 = -90, plus 360 gives 270, and % 360
        // leaves 270, while 450 gives 90. The slider constructor does not clamp its start value,
        // so a negative yaw would otherwise start the slider below 0.
        this.yawValue = ((initial.yaw() % 360f) + 360f) % 360f;
        // Clamped for the same reason, because the pitch slider's range is exactly
        // MIN_PITCH..MAX_PITCH.
        this.pitchValue = Mth.clamp(initial.pitch(), HaCameraBlockEntity.MIN_PITCH, HaCameraBlockEntity.MAX_PITCH);
        this.initialIntervalSeconds = initial.intervalSeconds();
        this.enabled = initial.enabled();
    }

    /** Routes packets to this screen only when they're for the block entity it edits. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    @Override
    protected void init() {
        // Every row is 24 px below the last, starting 100 px above the vertical centre; render
        // repeats the cx/top arithmetic so its text lines up with these widgets.
        int cx = this.width / 2;
        int top = this.height / 2 - 100;
        int rowH = 24;
        // init runs again on a resize, so the values edited so far carry over into the new widgets.
        String cameraId = cameraIdBox != null ? cameraIdBox.getValue() : initialCameraId;
        String friendlyName = friendlyNameBox != null ? friendlyNameBox.getValue() : initialFriendlyName;
        String interval = intervalBox != null ? intervalBox.getValue() : Integer.toString(initialIntervalSeconds);
        // pitchSlider is created right after yawSlider, so checking one of them covers both.
        if (yawSlider != null) {
            yawValue = yawSlider.angle();
            pitchValue = pitchSlider.angle();
        }

        cameraIdBox = new EditBox(this.font, cx - 100, top, 200, 20,
                Component.translatable("screen.valdalor.ha_camera.camera_id"));
        cameraIdBox.setHint(Component.translatable("screen.valdalor.ha_camera.camera_id"));
        cameraIdBox.setMaxLength(32);
        cameraIdBox.setValue(cameraId);
        this.addRenderableWidget(cameraIdBox);

        friendlyNameBox = new EditBox(this.font, cx - 100, top + rowH, 200, 20,
                Component.translatable("screen.valdalor.ha_camera.friendly_name"));
        friendlyNameBox.setHint(Component.translatable("screen.valdalor.ha_camera.friendly_name"));
        friendlyNameBox.setMaxLength(48);
        friendlyNameBox.setValue(friendlyName);
        this.addRenderableWidget(friendlyNameBox);

        // Clamped sliders: no free text entry for the angles.
        yawSlider = new AngleSlider(cx - 100, top + rowH * 2, 200,
                0f, 360f, yawValue,
                this::directionLabel);
        this.addRenderableWidget(yawSlider);

        pitchSlider = new AngleSlider(cx - 100, top + rowH * 3, 200,
                HaCameraBlockEntity.MIN_PITCH, HaCameraBlockEntity.MAX_PITCH, pitchValue,
                this::tiltLabel);
        this.addRenderableWidget(pitchSlider);

        intervalBox = new EditBox(this.font, cx - 100, top + rowH * 4, 96, 20,
                Component.translatable("screen.valdalor.ha_camera.interval"));
        intervalBox.setHint(Component.translatable("screen.valdalor.ha_camera.interval"));
        // Four characters allow intervals up to 9999 seconds.
        intervalBox.setMaxLength(4);
        intervalBox.setValue(interval);
        this.addRenderableWidget(intervalBox);

        // Only the local flag flips here; nothing is sent until Save.
        enabledButton = Button.builder(enabledButtonLabel(), b -> {
            enabled = !enabled;
            b.setMessage(enabledButtonLabel());
        }).bounds(cx + 4, top + rowH * 4, 96, 20).build();
        this.addRenderableWidget(enabledButton);

        // "Use my current view": copies the player's yaw/pitch into the sliders.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_camera.use_view"), b -> {
            if (minecraft != null && minecraft.player != null) {
                // Uses the same wrap as the constructor so the player's unbounded yaw fits the
                // 0..360 slider; pitch goes through raw because setAngle clamps it.
                yawSlider.setAngle(((minecraft.player.getYRot() % 360f) + 360f) % 360f);
                pitchSlider.setAngle(minecraft.player.getXRot());
            }
        }).bounds(cx - 100, top + rowH * 5 + 6, 96, 20).build());

        saveButton = Button.builder(Component.translatable("screen.valdalor.ha_camera.save"), b -> submit())
                .bounds(cx + 4, top + rowH * 5 + 6, 96, 20).build();
        this.addRenderableWidget(saveButton);

        this.setInitialFocus(cameraIdBox);
    }

    private Component enabledButtonLabel() {
        return Component.translatable(enabled
                ? "screen.valdalor.ha_camera.enabled"
                : "screen.valdalor.ha_camera.disabled");
    }

    /**
     * Checks run in order, interval first and then camera id, and the first failure sets
     * statusLine and leaves the screen open. The friendly name may be empty. Both text values are
     * trimmed before sending.
     */
    private void submit() {
        float yaw = yawSlider.angle();
        float pitch = pitchSlider.angle();
        // null when the box is empty or not a base-10 integer.
        Integer interval = parseInt(intervalBox.getValue());
        String cameraId = cameraIdBox.getValue().trim();

        if (interval == null) {
            statusLine = Component.translatable("screen.valdalor.ha_camera.interval_nan");
            return;
        }
        if (cameraId.isEmpty()) {
            statusLine = Component.translatable("screen.valdalor.ha_camera.name_empty");
            return;
        }

        PacketDistributor.sendToServer(new SetHaCameraSettingsPacket(pos, cameraId, friendlyNameBox.getValue().trim(), yaw, pitch, interval, enabled));
        onClose();
    }

    /**
     * Trims first, so " 30 " gives 30 and "abc" or "" gives null instead of throwing.
     */
    private static @Nullable Integer parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Filled before super.render so the translucent dark backdrop sits behind the widgets.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int top = this.height / 2 - 100;

        graphics.drawCenteredString(this.font, this.title, cx, top - 22, 0xFFFFFF);

        // Recomputed every frame from the box's current text, so the preview follows typing. The y
        // offset puts it just below the last button row, which ends at top + 146.
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.valdalor.ha_camera.entity_hint", slugPreview(cameraIdBox != null ? cameraIdBox.getValue() : initialCameraId)),
                cx, top + 120 + 6 + 24, 0x808080);
        graphics.drawCenteredString(this.font, statusLine, cx, top + 120 + 6 + 38, 0xFF6060);
    }

    /** Previews the entity id: lowercases and replaces invalid chars with '_'. */
    private static String slugPreview(String raw) {
        // Only ASCII a-z, 0-9 and '_' survive. "Front Door" previews as
        // "camera.valdalor_front_door", and an empty id previews as "camera.valdalor_...".
        String slug = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return "camera.valdalor_" + (slug.isEmpty() ? "..." : slug);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Cardinal label "North/West/..." from Minecraft's yaw, plus the raw degrees. */
    private Component directionLabel(float yaw) {
        // Math.round(yaw / 90) picks the nearest quarter. 100 gives 1.11, which rounds to 1,
        // "west". 315 gives 3.5, which rounds to 4, and floorMod makes that 0, "south", so the
        // array needs only four names.
        String[] names = {"south", "west", "north", "east"}; // yaw 0=S, 90=W, 180=N, 270=E
        String name = names[Math.floorMod(Math.round(yaw / 90f), 4)];
        return Component.translatable("screen.valdalor.ha_camera.direction",
                Component.translatable("screen.valdalor.ha_camera.dir." + name),
                Math.round(yaw));
    }

    /** "Looking down/level/up" label from pitch, plus the raw degrees. */
    private Component tiltLabel(float pitch) {
        // Within about three degrees of zero reads as level: 3.4 rounds to 3 and is "level", 3.6
        // rounds to 4 and is "down". Positive pitch means looking down, as the label keys show.
        int p = Math.round(pitch);
        String word = p > 3 ? "down" : p < -3 ? "up" : "level";
        return Component.translatable("screen.valdalor.ha_camera.tilt",
                Component.translatable("screen.valdalor.ha_camera.tilt." + word), p);
    }

    /**
     * A {@link AbstractSliderButton} that reports its value as a float angle
     * in {@code [min, max]} instead of the normalized {@code 0..1} double.
     */
    private static final class AngleSlider extends AbstractSliderButton {
        private final float min;
        private final float max;
        private final Function<Float, Component> label;

        AngleSlider(int x, int y, int width, float min, float max, float start, Function<Float, Component> label) {
            // Converts the start angle to the base class's 0..1 value without clamping, so callers
            // pass an in-range start: 270 on 0..360 gives 0.75.
            super(x, y, width, 20, Component.empty(), (start - min) / (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            updateMessage();
        }

        float angle() {
            // Inverse of the constructor mapping: 0.75 on 0..360 gives 270.
            return (float) (min + value * (max - min));
        }

        void setAngle(float angle) {
            // Out-of-range angles pin to the ends, so 400 on 0..360 maps to 1.11, which is clamped
            // to 1 and reads back as 360.
            this.value = Mth.clamp((angle - min) / (max - min), 0d, 1d);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Run by the base class after the user moves the slider, and by the constructor and
            // setAngle, so the label always matches angle().
            this.setMessage(label.apply(angle()));
        }

        @Override
        protected void applyValue() {
            // No-op: angle() is read on demand.
        }
    }
}
