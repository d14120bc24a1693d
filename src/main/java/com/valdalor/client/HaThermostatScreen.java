/*
 * Shows one thermostat block's bound entity, its current and target temperature and its HVAC
 * state, first from the opening packet and then from each applyState call. The minus and plus
 * buttons change the target locally by one step, clamped to a fixed range, and send it to the
 * server on every press. All temperatures are held as integer tenths of a degree and are formatted
 * only when drawn.
 */
package com.valdalor.client;

import com.valdalor.network.packet.HaThermostatStatePacket;
import com.valdalor.network.packet.OpenHaThermostatScreenPacket;
import com.valdalor.network.packet.SetHaThermostatTemperaturePacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client view of one thermostat cube: shows the bound climate entity, its current and target
 * temperature, and the HVAC mode, with − / + stepping the target by 0.5 °C. Updates arrive as
 * {@link HaThermostatStatePacket}s while it's open.
 */
public class HaThermostatScreen extends Screen {

    private static final int STEP_X10 = 5; // 0.5 °C per button press
    private static final int MIN_TARGET_X10 = 50;    // 5.0 °C
    private static final int MAX_TARGET_X10 = 350;   // 35.0 °C

    /**
     * Sent with every target change and compared in matches to route state packets to this screen.
     */
    private final BlockPos pos;
    private final String entityId;

    /**
     * Tenths of a degree, so 215 means 21.5.
     */
    private int currentTempX10;
    private int targetTempX10;
    private String hvacState;

    public HaThermostatScreen(OpenHaThermostatScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_thermostat.title"));
        this.pos = initial.pos();
        this.entityId = initial.entityId();
        this.currentTempX10 = initial.currentTempX10();
        this.targetTempX10 = initial.targetTempX10();
        this.hvacState = initial.hvacState();
    }

    public boolean matches(BlockPos otherPos) {
        return this.pos.equals(otherPos);
    }

    /** Updates the displayed readout from a refreshed server state. */
    public void applyState(HaThermostatStatePacket p) {
        // Overwrites every field, including a target the user has just stepped if the server sends
        // an older value.
        this.currentTempX10 = p.currentTempX10();
        this.targetTempX10 = p.targetTempX10();
        this.hvacState = p.hvacState();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int rowY = this.height / 2 - 10;
        this.addRenderableWidget(Button.builder(Component.literal("-"), b -> adjust(-STEP_X10))
                .bounds(centerX - 80, rowY, 30, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"), b -> adjust(+STEP_X10))
                .bounds(centerX + 50, rowY, 30, 20).build());
    }

    private void adjust(int deltaX10) {
        // Clamps to 5.0–35.0 °C. For example, 348 + 5 = 353 becomes 350. A press at a limit still
        // sends the unchanged value.
        this.targetTempX10 = Math.max(MIN_TARGET_X10, Math.min(MAX_TARGET_X10, this.targetTempX10 + deltaX10));
        PacketDistributor.sendToServer(new SetHaThermostatTemperaturePacket(this.pos, this.targetTempX10));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(g, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        // Uses the same formula as init so the text rows line up with the buttons.
        int rowY = this.height / 2 - 10;
        g.drawCenteredString(this.font, this.title, centerX, rowY - 46, 0xFFFFFF);

        g.drawCenteredString(this.font, Component.literal(this.entityId), centerX, rowY - 34, 0x808080);
        g.drawCenteredString(this.font, Component.translatable(
                "screen.valdalor.ha_thermostat.current", formatDegrees(this.currentTempX10)), centerX, rowY - 20, 0xAAAAAA);
        // The target is drawn between the minus and plus buttons, on their row.
        g.drawCenteredString(this.font, Component.literal(formatDegrees(this.targetTempX10)), centerX, rowY + 3, 0xFFFFFF);
        g.drawCenteredString(this.font, Component.translatable(
                "screen.valdalor.ha_thermostat.mode", this.hvacState), centerX, rowY + 26, 0x808080);
    }

    private String formatDegrees(int tempX10) {
        // Locale.ROOT keeps the decimal point a dot. For example, 215 becomes "21.5°" and -5
        // becomes "-0.5°".
        return String.format(Locale.ROOT, "%.1f°", tempX10 / 10.0);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
