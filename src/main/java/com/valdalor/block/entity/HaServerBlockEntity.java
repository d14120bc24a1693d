package com.valdalor.block.entity;

import com.valdalor.block.HaServerBlock;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.HaServerConfigureResultPacket;
import com.valdalor.registry.ModBlockEntities;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Home Assistant Server block entity.
 *
 * <h2>Ownership</h2>
 * The block records the player who configured it; the connection is keyed to that owner.
 *
 * <h2>Live status</h2>
 * The status is <em>persisted</em> for instant display after a world reload. The runtime view
 * comes from {@link HaConnectionManager}, which pushes it here via {@link #applyLiveStatus}.
 */
public class HaServerBlockEntity extends BlockEntity {

    /** The player who configured (and owns) this connection. Null until configured. */
    @Nullable
    private UUID owner;

    /** Whether credentials have ever been entered (controls OFF vs ERROR on a hard failure). */
    private boolean configured = false;

    /** Last-known status, persisted for instant display across reloads. */
    private HaServerBlock.Status status = HaServerBlock.Status.OFF;

    /** Number of HA entities exposed on the last successful connection. */
    private int entityCount = 0;

    /** Last error message, if any, for display/diagnostics. */
    @Nullable
    private String lastError;

    /** Masked host, for display. Never a full URL. */
    @Nullable
    private String maskedHost;

    public HaServerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_SERVER.get(), pos, blockState);
    }

    // -----------------------------------------------------------------------
    // Ownership
    // -----------------------------------------------------------------------

    public boolean isOwnedBy(Player player) {
        // Requires the exact owner. Sensor screens use HaConnectionManager.canInteract instead.
        return owner != null && owner.equals(player.getUUID());
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public boolean isConfigured() {
        return configured;
    }

    public HaServerBlock.Status getStatus() {
        return status;
    }

    public int getEntityCount() {
        return entityCount;
    }

    @Nullable
    public String getLastError() {
        return lastError;
    }

    @Nullable
    public String getMaskedHost() {
        return maskedHost;
    }

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    /** Server side: register this block as a status display for the owner's connection. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide && owner != null) {
            // Only server-side, owned blocks register as status displays. Client copies never do.
            HaConnectionManager.registerServerDisplay(owner, GlobalPos.of(level.dimension(), getBlockPos()));
        }
    }

    @Override
    public void setRemoved() {
        // Also runs when the chunk unloads, not only when the block is broken. That is why it
        // drops only the display registration and leaves the connection running.
        super.setRemoved();
        if (level != null && !level.isClientSide && owner != null) {
            HaConnectionManager.unregisterServerDisplay(owner, GlobalPos.of(level.dimension(), getBlockPos()));
        }
    }

    /** Tear the owner's whole connection down. */
    public void onBroken() {
        if (level != null && !level.isClientSide && owner != null) {
            // Disconnects the owner's whole connection, not just this block's view of it.
            HaConnectionManager.disconnect(level.getServer(), owner);
        }
    }

    // -----------------------------------------------------------------------
    // Configuration result
    // -----------------------------------------------------------------------

    /**
     * Apply the result of an async configure attempt. Updates the status and cached info, and
     * notifies the requesting player.
     */
    public void applyConfigureResult(ServerPlayer player, HaConnectionManager.ConfigureResult result) {
        if (result.success()) {
            // Set only on success and never cleared, so it records "has ever connected".
            this.configured = true;
            this.status = HaServerBlock.Status.CONNECTED;
            this.entityCount = result.entityCount();
            this.lastError = null;
            // The host comes from the player's connection. If there is none, the previous masked
            // host stays.
            HaConnectionManager.getConnection(player.getUUID()).ifPresent(c -> this.maskedHost = c.redactedHost());
        } else {
            // Before the first success a failure shows OFF. After one, it shows ERROR.
            this.status = configured ? HaServerBlock.Status.ERROR : HaServerBlock.Status.OFF;
            // The entity count keeps its last successful value on failure.
            this.lastError = result.error();
        }
        pushBlockState();
        setChanged();

        PacketDistributor.sendToPlayer(player, new HaServerConfigureResultPacket(
                worldPosition, result.success(), result.entityCount(), Optional.ofNullable(result.error())));
    }

    /**
     * Apply a runtime status change pushed by the {@link HaConnectionManager}. Updates the persisted
     * status, the cached info, and the block's visual {@code STATUS} property.
     */
    public void applyLiveStatus(HaConnectionManager.LiveStatus live) {
        this.status = live.status();
        this.entityCount = live.entityCount();
        // Replaced outright, so a live status without an error clears the last one.
        this.lastError = live.error();
        pushBlockState();
        setChanged();
    }

    /** Sync the visual {@code STATUS} blockstate property to the current {@link #status}. */
    private void pushBlockState() {
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // Skips block states without STATUS rather than letting setValue throw.
        if (state.hasProperty(HaServerBlock.STATUS)) {
            // UPDATE_ALL notifies neighbours and sends the new state to clients.
            level.setBlock(worldPosition, state.setValue(HaServerBlock.STATUS, status), Block.UPDATE_ALL);
        }
    }

    // -----------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putBoolean("Configured", configured);
        // Stored as the serialized name. Loading upper-cases it to match the enum constant name.
        tag.putString("Status", status.getSerializedName());
        tag.putInt("EntityCount", entityCount);
        if (lastError != null) {
            tag.putString("LastError", lastError);
        }
        if (maskedHost != null) {
            tag.putString("MaskedHost", maskedHost);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A missing Configured or EntityCount key reads as false or 0.
        configured = tag.getBoolean("Configured");
        try {
            // A missing or unrecognised status makes valueOf throw IllegalArgumentException, and
            // the status falls back to OFF.
            status = HaServerBlock.Status.valueOf(tag.getString("Status").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            status = HaServerBlock.Status.OFF;
        }
        entityCount = tag.getInt("EntityCount");
        lastError = tag.contains("LastError") ? tag.getString("LastError") : null;
        maskedHost = tag.contains("MaskedHost") ? tag.getString("MaskedHost") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients receive everything saved, including the owner and the last error.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
