/*
 * Client screen for one vacuum at a block position, seeded from an open-screen packet's snapshot.
 * It draws the title, entity id, cleaning or docked status and bin count, and offers three buttons
 * that send packets to the server. Later state packets go through applyState, which overwrites
 * every field and relabels the buttons, while matches lets a caller check whether an update is for
 * this screen's position. The manual-run and pickup buttons flip their local flag and relabel
 * before sending, so the label shows the requested value until the next state packet overwrites
 * it.
 */
package com.valdalor.client;

import com.valdalor.network.packet.HaVacuumStatePacket;
import com.valdalor.network.packet.OpenHaVacuumScreenPacket;
import com.valdalor.network.packet.SetVacuumManualRunPacket;
import com.valdalor.network.packet.SetVacuumPickupEnabledPacket;
import com.valdalor.network.packet.ToggleHaVacuumPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class HaVacuumScreen extends Screen {
    private final BlockPos pos;
    private final String entityId;
    private boolean remoteCleaning;
    private boolean manualRunning;
    private boolean pickupEnabled;
    private int storedItemCount;

    private Button manualRunButton;
    private Button pickupButton;

    public HaVacuumScreen(OpenHaVacuumScreenPacket initial) {
        super(Component.translatable("screen.valdalor.ha_vacuum.title"));
        this.pos = initial.pos();
        this.entityId = initial.entityId();
        this.remoteCleaning = initial.remoteCleaning();
        this.manualRunning = initial.manualRunning();
        this.pickupEnabled = initial.pickupEnabled();
        this.storedItemCount = initial.storedItemCount();
    }

    /**
     * Compares by block position only, so entityId plays no part in deciding whether an update
     * belongs here.
     */
    public boolean matches(BlockPos otherPos) {
        return this.pos.equals(otherPos);
    }

    public void applyState(HaVacuumStatePacket state) {
        this.remoteCleaning = state.remoteCleaning();
        this.manualRunning = state.manualRunning();
        this.pickupEnabled = state.pickupEnabled();
        this.storedItemCount = state.storedItemCount();
        // A state packet can arrive before init has built the buttons; the null checks skip
        // relabelling then, and init later builds its labels from the fields just set.
        if (this.manualRunButton != null) {
            this.manualRunButton.setMessage(this.manualRunLabel());
        }
        if (this.pickupButton != null) {
            this.pickupButton.setMessage(this.pickupLabel());
        }
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // Shared vertical anchor: the buttons sit at top, top+24 and top+48, each 20 tall, and
        // render recomputes the same value to place its text.
        int top = this.height / 2 - 40;

        // Sends only the position and keeps no local state, so any effect shows up only through
        // later status updates.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.valdalor.ha_vacuum.toggle_real"),
                        button -> PacketDistributor.sendToServer(new ToggleHaVacuumPacket(this.pos)))
                .bounds(centerX - 75, top, 150, 20).build());

        this.manualRunButton = this.addRenderableWidget(Button.builder(this.manualRunLabel(), button -> {
            // The flag is flipped first so that the new label and the outgoing packet both carry
            // the requested value.
            this.manualRunning = !this.manualRunning;
            this.manualRunButton.setMessage(this.manualRunLabel());
            PacketDistributor.sendToServer(new SetVacuumManualRunPacket(this.pos, this.manualRunning));
        }).bounds(centerX - 75, top + 24, 150, 20).build());

        this.pickupButton = this.addRenderableWidget(Button.builder(this.pickupLabel(), button -> {
            this.pickupEnabled = !this.pickupEnabled;
            this.pickupButton.setMessage(this.pickupLabel());
            PacketDistributor.sendToServer(new SetVacuumPickupEnabledPacket(this.pos, this.pickupEnabled));
        }).bounds(centerX - 75, top + 48, 150, 20).build());
    }

    private Component manualRunLabel() {
        return Component.translatable("screen.valdalor.ha_vacuum.manual_run",
                Component.translatable(this.manualRunning ? "screen.valdalor.ha_vacuum.on" : "screen.valdalor.ha_vacuum.off"));
    }

    private Component pickupLabel() {
        return Component.translatable("screen.valdalor.ha_vacuum.pickup",
                Component.translatable(this.pickupEnabled ? "screen.valdalor.ha_vacuum.on" : "screen.valdalor.ha_vacuum.off"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims everything behind the screen with a translucent dark fill before the widgets are
        // drawn on top.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int top = this.height / 2 - 40;

        graphics.drawCenteredString(this.font, this.title, centerX, top - 46, 0xFFFFFF);
        graphics.drawCenteredString(this.font, Component.literal(this.entityId), centerX, top - 34, 0x808080);
        graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_vacuum.status",
                Component.translatable(this.remoteCleaning ? "screen.valdalor.ha_vacuum.cleaning" : "screen.valdalor.ha_vacuum.docked")), centerX, top - 20, 0xAAAAAA);
        graphics.drawCenteredString(this.font, Component.translatable("screen.valdalor.ha_vacuum.bin", this.storedItemCount),
                centerX, top + 76, 0x808080);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
