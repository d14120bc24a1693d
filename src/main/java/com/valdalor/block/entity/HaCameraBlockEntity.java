/*
 * Stores one camera's settings (id, display name, yaw, pitch, capture interval, enabled flag) and
 * its owner, clamping pitch and interval both when they are set and when they are loaded. The
 * setters funnel through syncToClients, which marks the block entity dirty and, on the server,
 * pushes a block update so clients receive the same saved tag through getUpdateTag and
 * getUpdatePacket. On the client each loaded camera registers its position with
 * HaCameraCaptureManager and unregisters when removed.
 */
package com.valdalor.block.entity;

import com.valdalor.client.HaCameraCaptureManager;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.registry.ModBlockEntities;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A camera block. While loaded on the client, its position is registered with
 * {@link HaCameraCaptureManager}.
 */
public class HaCameraBlockEntity extends BlockEntity {

    /**
     * Pitch limits used by setInitialDirection, setSettings and loadAdditional; yaw is never
     * clamped, only wrapped by setSettings.
     */
    public static final float MIN_PITCH = -60f;
    public static final float MAX_PITCH = 60f;
    /**
     * Interval bounds applied on set and on load, so 45 becomes 30 and 0 becomes 1.
     */
    public static final int MIN_INTERVAL_SECONDS = 1;
    public static final int MAX_INTERVAL_SECONDS = 30;
    public static final int DEFAULT_INTERVAL_SECONDS = 5;

    /**
     * Null until setOwner is called; isOwnedBy returns false for everyone while it is null.
     */
    @Nullable private UUID owner;
    /**
     * Starts as the position-derived id from the constructor and changes only through a non-empty
     * sanitized id or a saved tag.
     */
    private String cameraId;
    private String friendlyName = "Camera";
    private float yaw;
    private float pitch;
    private int intervalSeconds = DEFAULT_INTERVAL_SECONDS;
    private boolean enabled = true;

    public HaCameraBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_CAMERA.get(), pos, blockState);
        // The whole packed position in hex, so distinct positions get distinct ids (0x12345678
        // gives "cam_12345678").
        this.cameraId = "cam_" + Long.toHexString(pos.asLong());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client copies register; the server-side instance never touches the capture manager.
        if (level != null && level.isClientSide) {
            HaCameraCaptureManager.register(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Mirrors onLoad so a removed client camera stops being tracked.
        if (level != null && level.isClientSide) {
            HaCameraCaptureManager.unregister(worldPosition);
        }
    }

    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public @Nullable UUID getOwner() { return owner; }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public String getCameraId() { return cameraId; }
    public String getFriendlyName() { return friendlyName; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getIntervalSeconds() { return intervalSeconds; }
    public boolean isEnabled() { return enabled; }

    /** Sets the initial look direction; pitch is clamped to the allowed range. */
    public void setInitialDirection(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Mth.clamp(pitch, MIN_PITCH, MAX_PITCH);
        syncToClients();
    }

    /** Applies edited settings: sanitizes the id, clamps the values and syncs to clients. */
    public void setSettings(String cameraId, String friendlyName, float yaw, float pitch, int intervalSeconds, boolean enabled) {
        // Lowercasing happens before the filter so capitals survive as letters, and each other
        // character becomes one underscore: "Front Door!" gives "front_door_".
        String sanitized = cameraId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (sanitized.length() > 32) sanitized = sanitized.substring(0, 32);
        // An empty input leaves the current id unchanged.
        if (!sanitized.isEmpty()) this.cameraId = sanitized;
        // Runs after the id update, so a blank name falls back to the new id rather than the old
        // one.
        this.friendlyName = friendlyName.isBlank() ? this.cameraId : friendlyName.trim();
        // Float remainder keeps the sign: 370 gives 10 and -450 gives -90.
        this.yaw = yaw % 360f;
        this.pitch = Mth.clamp(pitch, MIN_PITCH, MAX_PITCH);
        this.intervalSeconds = Mth.clamp(intervalSeconds, MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS);
        this.enabled = enabled;
        syncToClients();
    }

    private void syncToClients() {
        setChanged();
        // On the client this only marks the entity changed; just the server sends the update.
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            // UPDATE_CLIENTS only sends the change to clients; the block entity's data reaches them
            // through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A null owner is left out, and loadAdditional reads the missing key back as null.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("CameraId", cameraId);
        tag.putString("FriendlyName", friendlyName);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putInt("IntervalSeconds", intervalSeconds);
        tag.putBoolean("Enabled", enabled);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Without a saved id the constructor's position-based id stays.
        if (tag.contains("CameraId")) cameraId = tag.getString("CameraId");
        // Reads after the id is loaded, so the fallback name is the loaded id.
        friendlyName = tag.contains("FriendlyName") ? tag.getString("FriendlyName") : cameraId;
        yaw = tag.contains("Yaw") ? tag.getFloat("Yaw") : 0f;
        // Clamped again here so values written outside setSettings still land in range.
        pitch = tag.contains("Pitch") ? Mth.clamp(tag.getFloat("Pitch"), MIN_PITCH, MAX_PITCH) : 0f;
        intervalSeconds = tag.contains("IntervalSeconds")
                ? Mth.clamp(tag.getInt("IntervalSeconds"), MIN_INTERVAL_SECONDS, MAX_INTERVAL_SECONDS)
                : DEFAULT_INTERVAL_SECONDS;
        // A tag without the key counts as enabled.
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, so clients also receive the owner.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
