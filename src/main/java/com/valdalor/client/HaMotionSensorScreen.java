package com.valdalor.client;

import com.valdalor.block.entity.HaMotionSensorBlockEntity;
import com.valdalor.network.packet.OpenHaMotionSensorScreenPacket;
import com.valdalor.network.packet.SetHaMotionSensorSettingsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client screen for a {@code ha_motion_sensor} block — the detection range and clear-hold delay
 * the server sends in {@link OpenHaMotionSensorScreenPacket}. Two fields and a save button that
 * sends {@link SetHaMotionSensorSettingsPacket}.
 */
public class HaMotionSensorScreen extends Screen {

    private final BlockPos pos;
    private final double initialRange;
    private final int initialHoldTicks;

    private EditBox rangeBox;
    private EditBox holdBox;
    private Button saveButton;

    /** The one-line error shown under the fields when the save button is pressed with bad numbers. */
    private Component statusLine = Component.literal("");

    public HaMotionSensorScreen(OpenHaMotionSensorScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_motion_sensor.title"));
        this.pos = initial.pos();
        this.initialRange = initial.range();
        this.initialHoldTicks = initial.holdTicks();
    }

    /** True when this screen is bound to the given block. */
    public boolean matches(BlockPos otherPos) {
        return pos.equals(otherPos);
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        int top = height / 2 - 40;

        rangeBox = new EditBox(font, centerX - 100, top, 200, 20,
                Component.translatable("screen.valdalor.ha_motion_sensor.range"));
        rangeBox.setHint(Component.translatable("screen.valdalor.ha_motion_sensor.range"));
        // Caps typed input at 16 characters in each field.
        rangeBox.setMaxLength(16);
        rangeBox.setValue(formatNumber(initialRange));
        addRenderableWidget(rangeBox);

        holdBox = new EditBox(font, centerX - 100, top + 26, 200, 20,
                Component.translatable("screen.valdalor.ha_motion_sensor.hold"));
        holdBox.setHint(Component.translatable("screen.valdalor.ha_motion_sensor.hold"));
        holdBox.setMaxLength(16);
        // The field speaks seconds; the packet carries ticks.
        holdBox.setValue(formatNumber(initialHoldTicks / 20.0));
        addRenderableWidget(holdBox);

        saveButton = Button.builder(Component.translatable("screen.valdalor.ha_motion_sensor.save"),
                        b -> submit())
                .bounds(centerX - 100, top + 52, 200, 20).build();
        addRenderableWidget(saveButton);

        // Focus starts on the range field so typing goes there at once.
        setInitialFocus(rangeBox);
    }

    /** Shows doubles without a trailing ".0" so the fields read naturally. */
    private static String formatNumber(double value) {
        // Whole values lose the ".0": 8.0 shows as "8", while 1.5 stays "1.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Parses both fields, converts seconds to ticks, and sends — or explains what is wrong. */
    private void submit() {
        Double range = parse(rangeBox.getValue());
        Double holdSeconds = parse(holdBox.getValue());
        // If either field is unparsable, or the range is NaN, the screen stays open and nothing is
        // sent.
        if (range == null || range.isNaN() || holdSeconds == null) {
            statusLine = Component.translatable("screen.valdalor.ha_motion_sensor.numbers");
            return;
        }
        // Clamp range to 1–16 and hold to 0–400 ticks before sending.
        double clampedRange = Math.max(HaMotionSensorBlockEntity.MIN_RANGE, Math.min(HaMotionSensorBlockEntity.MAX_RANGE, range));
        // Seconds are rounded to ticks before clamping: 2.5 s gives 50 ticks, and 30 s gives 600,
        // which is sent as 400. The count stays a long until clamped, so a huge time gives 400 too.
        long holdTicks = Math.round(holdSeconds * 20.0);
        holdTicks = Math.max(HaMotionSensorBlockEntity.MIN_HOLD_TICKS, Math.min(HaMotionSensorBlockEntity.MAX_HOLD_TICKS, holdTicks));
        PacketDistributor.sendToServer(new SetHaMotionSensorSettingsPacket(pos, clampedRange, (int) holdTicks));
        // Closes only after a send; a failed parse returns above with the screen still open.
        onClose();
    }

    private static Double parse(String text) {
        try {
            // Surrounding spaces are ignored; anything else Double.parseDouble rejects yields
            // null.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        int top = height / 2 - 40;
        graphics.drawCenteredString(font, title, centerX, top - 22, 0xFFFFFF);
        graphics.drawCenteredString(font,
                Component.translatable("screen.valdalor.ha_motion_sensor.range_hint"),
                centerX, top - 12, 0x808080);
        // Drawn below the save button, which ends at height / 2 + 32.
        graphics.drawCenteredString(font, statusLine, centerX, height / 2 + 84, 0xFF6060);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
