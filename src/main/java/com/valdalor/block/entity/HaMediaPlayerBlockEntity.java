package com.valdalor.block.entity;

import com.valdalor.HaConfig;
import com.valdalor.block.HaMediaPlayerBlock;
import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.HaMediaStatePacket;
import com.valdalor.network.packet.OpenHaMediaScreenPacket;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Block that mirrors a `media_player.*` entity: playback state, current track
 * title and volume are kept in sync from HA. Like the light switch, this block
 * subscribes directly, so state updates replace the displayed text in real time.
 */
public class HaMediaPlayerBlockEntity extends BlockEntity implements HaBindable, HaLive {
    /** Y rotation applied each server tick while playing (6°/tick = one revolution in 3 s). */
    private static final float SPIN_DEGREES_PER_TICK = 6.0f;
    /** Record center height above the block position. */
    private static final double RECORD_HOVER_HEIGHT = 1.3;
    /** Uniform scale of the record display. */
    private static final float RECORD_SCALE = 0.6f;

    @Nullable private UUID owner;
    @Nullable private String boundEntityId;

    /** Live state: "playing", "paused", "off", etc. */
    private String state = "unavailable";
    /**
     * Never null: applyRemoteState maps a null title to "" and loading yields "". volumePct is not
     * saved, so after a reload it reads 50 until the next push.
     */
    private String mediaTitle = "";
    /** 0..100. */
    private int volumePct = 50;

    /** Last observed redstone power. */
    private boolean redstonePowered = false;

    /** UUID of the spinning record item-display entity above the screen (saved with the block). */
    @Nullable private UUID recordDisplayUuid;

    /** Current visual yaw in degrees (runtime-only). */
    private float spinYaw = 0.0f;

    public HaMediaPlayerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HA_MEDIA_PLAYER.get(), pos, state);
    }

    @Override
    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    /** Edge-detects redstone; returns true if power transitioned either way. */
    public boolean updateRedstonePowered(boolean powered) {
        // Repeating the current level returns false. The flag is not saved and starts false after
        // a reload.
        if (powered == redstonePowered) return false;
        redstonePowered = powered;
        return true;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    @Nullable
    @Override public String getBoundEntityId() { return boundEntityId; }

    /**
     * Binds to a media_player entity. A non-media bind returns an error and the
     * block stays unbound.
     */
    @Override
    @Nullable
    public String bind(UUID playerId, String entityId, BindOptions options) {
        // The lookup rejects entities without MEDIA_CONTROL. It returns before any field changes,
        // leaving an existing binding as it was.
        HaBinding.Lookup found = HaBinding.lookup(playerId, entityId, DomainCapability.MEDIA_CONTROL, HaMsg.key("purpose.media"));
        if (found.failed()) return found.error();

        var entity = found.entity();
        // Must run before boundEntityId changes, because it unregisters the old id.
        unsubscribeIfBound();
        this.boundEntityId = entityId;
        setChanged();
        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            applyRemoteState(entity);
        }
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide && owner != null && boundEntityId != null) {
            HaConnectionManager.registerSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    /** Apply pushed state from HA. Triggers screen redraw via block state update. */
    @Override
    public void applyRemoteState(HaEntity entity) {
        // The old values are kept so the check below can tell whether title or state changed.
        String prevTitle = mediaTitle;
        String prevState = state;
        state = entity.state();
        mediaTitle = entity.mediaTitle() == null ? "" : entity.mediaTitle();
        // Volume is not in the NBT, so it never triggers a client block-entity update. It only
        // reaches the owner through pushStateToOwner.
        volumePct = entity.volumePct();
        if (level != null && !level.isClientSide) {
            // Reflect playback in the PLAYING property and push that state to
            // clients through the block.
            BlockState current = getBlockState();
            boolean playing = isPlaying();
            if (current.hasProperty(HaMediaPlayerBlock.PLAYING)
                    && current.getValue(HaMediaPlayerBlock.PLAYING) != playing) {
                level.setBlock(worldPosition, current.setValue(HaMediaPlayerBlock.PLAYING, playing), Block.UPDATE_ALL);
            }
            // Title/state are part of the block-entity NBT, so push them to
            // clients via the block-entity update packet.
            if (!mediaTitle.equals(prevTitle) || !state.equals(prevState)) {
                setChanged();
                BlockState blockState = getBlockState();
                level.sendBlockUpdated(worldPosition, blockState, blockState, Block.UPDATE_CLIENTS);
            }
        }
        // Runs on every push, changed or not. It does nothing on the client.
        pushStateToOwner();
    }

    /** Send a press-pulse to the bound entity. "next"/"previous" → next/previous track; anything else → play_pause. */
    public void control(String action) {
        if (owner == null || boundEntityId == null) return;
        // Any other action, such as "play" or "", maps to play_pause.
        String service = switch (action) {
            case "next" -> "media_next_track";
            case "previous" -> "media_previous_track";
            default -> "media_play_pause";
        };
        // The service domain is fixed to media_player rather than taken from the entity id.
        HaConnectionManager.getConnection(owner).ifPresent(conn ->
                conn.callService("media_player", service, boundEntityId, Map.of()));
    }

    /** Set HA's volume_level from a 0..100 percentage. */
    public void setVolume(int newPct) {
        if (owner == null || boundEntityId == null) return;
        int clamped = Math.max(0, Math.min(100, newPct));
        // For example, 75 gives 0.75, and 150 is clamped first, giving 1.0.
        double volumeLevel = clamped / 100.0;
        HaConnectionManager.getConnection(owner).ifPresent(conn ->
                conn.callService("media_player", "volume_set", boundEntityId,
                        Map.of("volume_level", volumeLevel)));
        // The local value updates even without a connection. The next push from HA overwrites it.
        volumePct = clamped;
        pushStateToOwner();
    }

    /** Sends the transport panel payload to the player so the media screen can open. */
    public void openMediaScreen(ServerPlayer player) {
        if (owner == null || boundEntityId == null) return;
        PacketDistributor.sendToPlayer(player, new OpenHaMediaScreenPacket(
                worldPosition, boundEntityId, state, mediaTitle, volumePct));
    }

    private void pushStateToOwner() {
        if (level == null || level.isClientSide || owner == null) return;
        var server = level.getServer();
        if (server == null) return;
        // Only the owner gets the update, and only while online.
        ServerPlayer p = server.getPlayerList().getPlayer(owner);
        if (p != null) {
            PacketDistributor.sendToPlayer(p, new HaMediaStatePacket(worldPosition, state, mediaTitle, volumePct));
        }
    }

    private boolean isPlaying() {
        return "playing".equalsIgnoreCase(state);
    }

    /**
     * Server-side tick: spawn/remove the spinning record above the screen as
     * playback starts/stops, and spin it while playing.
     */
    public static void tick(Level rawLevel, BlockPos pos, BlockState blockState, HaMediaPlayerBlockEntity be) {
        if (!(rawLevel instanceof ServerLevel level) || be.boundEntityId == null) return;

        // A stored UUID may resolve to nothing or to a dead entity. Clearing it lets the playing
        // branch spawn a fresh display.
        Entity display = be.recordDisplayUuid != null ? level.getEntity(be.recordDisplayUuid) : null;
        if (display != null && !display.isAlive()) {
            display = null;
            be.recordDisplayUuid = null;
        }

        // Turning the config option off removes an existing display on the next tick.
        if (be.isPlaying() && HaConfig.MEDIA_RECORD_VISUAL.get()) {
            if (display == null) {
                display = be.spawnRecordDisplay(level, pos);
                if (display == null) return; // spawn failed; retry next tick
                be.recordDisplayUuid = display.getUUID();
                // A new display starts spinning from yaw 0.
                be.spinYaw = 0.0f;
            }
            // The modulo keeps yaw in [0, 360). At 6° per tick, one revolution takes 60 ticks.
            be.spinYaw = (be.spinYaw + SPIN_DEGREES_PER_TICK) % 360.0f;
            display.setYRot(be.spinYaw);
            display.setYHeadRot(be.spinYaw);
        } else if (display != null) {
            display.discard();
            be.recordDisplayUuid = null;
        }
    }

    /**
     * Spawns an item display holding a music disc above the block, built from a
     * single construction tag. The {@code left_rotation} quaternion is 90° about X
     * so the disc stands upright; {@code right_rotation} is identity so spinning
     * is pure yaw. Returns null if creating or adding the entity fails.
     */
    @Nullable
    private Entity spawnRecordDisplay(ServerLevel level, BlockPos pos) {
        // Adding 0.5 centers the display over the block horizontally.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + RECORD_HOVER_HEIGHT;
        double z = pos.getZ() + 0.5;

        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:item_display");
        // The stack is saved with registry access, which item data needs when written to NBT.
        tag.put("item", new ItemStack(Items.MUSIC_DISC_CAT).save(level.registryAccess()));
        tag.put("Pos", posList(x, y, z));
        tag.put("Motion", posList(0.0, 0.0, 0.0));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(0f));
        rot.add(FloatTag.valueOf(0f));
        tag.put("Rotation", rot);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0f, 0f, 0f));
        transformation.put("left_rotation", floatList(0.70710677f, 0f, 0f, 0.70710677f)); // 90° about X
        transformation.put("scale", floatList(RECORD_SCALE, RECORD_SCALE, RECORD_SCALE));
        transformation.put("right_rotation", floatList(0f, 0f, 0f, 1f));
        tag.put("transformation", transformation);

        var spawned = EntityType.create(tag, level);
        if (spawned.isEmpty()) return null;
        Entity entity = spawned.get();
        entity.setPos(x, y, z);
        // A refused add returns null, so tick tries again on the next tick.
        return level.addFreshEntity(entity) ? entity : null;
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    private static ListTag posList(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    /** Called when the host block is broken: remove the record and drop the subscription. */
    public void onBroken() {
        discardRecordDisplay();
        unsubscribeIfBound();
    }

    private void discardRecordDisplay() {
        // Server only. The UUID is cleared even when the entity cannot be found, so it is not
        // looked up again.
        if (level instanceof ServerLevel serverLevel && recordDisplayUuid != null) {
            Entity display = serverLevel.getEntity(recordDisplayUuid);
            if (display != null) display.discard();
            recordDisplayUuid = null;
        }
    }

    private void unsubscribeIfBound() {
        if (owner != null && boundEntityId != null && level != null) {
            HaConnectionManager.unregisterSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    // --- Persistence & sync ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
        // Title and state are saved, so clients get them through getUpdateTag and the text
        // survives a reload. The display UUID is saved too, so a reload finds the saved record
        // instead of spawning another. Volume is not saved.
        tag.putString("MediaTitle", mediaTitle);
        tag.putString("MediaState", state);
        if (recordDisplayUuid != null) tag.putUUID("RecordDisplayUuid", recordDisplayUuid);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
        // A missing key reads as "", keeping the title non-null.
        mediaTitle = tag.getString("MediaTitle");
        // A missing state falls back to "unavailable", matching the field's default.
        state = tag.contains("MediaState") ? tag.getString("MediaState") : "unavailable";
        recordDisplayUuid = tag.hasUUID("RecordDisplayUuid") ? tag.getUUID("RecordDisplayUuid") : null;
    }

    /** Whether the screen should show the playing state. */
    public boolean isShowingPlaying() { return isPlaying(); }

    /** Title to show on the screen, or short status if nothing is playing. */
    public String getDisplayText() {
        if (isPlaying()) {
            // A blank title while playing shows "Playing". States other than playing and paused
            // show nothing.
            return mediaTitle.isBlank() ? "Playing" : mediaTitle;
        }
        if ("paused".equalsIgnoreCase(state)) return "Paused";
        return "";
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built from saveAdditional, so clients receive the title and state that getDisplayText
        // reads.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
