package com.valdalor.block.entity;

import com.valdalor.ValdaLorMod;
import com.valdalor.HaConfig;
import com.valdalor.network.HaConnection;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.CameraScreenImagePacket;
import com.valdalor.network.packet.HaSensorBindResultPacket;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A sensor screen: shows one entity's state live, and optionally a graph of that value.
 *
 * <h2>Performance</h2>
 * <ul>
 *   <li>Home Assistant state changes arrive only for subscribed entities, so a screen does no
 *       work between updates.</li>
 *   <li>State syncs are throttled to at most one per {@value #SYNC_INTERVAL_TICKS} ticks — a
 *       chatty sensor cannot make a screen resend its whole history every time.</li>
 *   <li>Camera pictures are polled only while a player is nearby.</li>
 * </ul>
 */
public class HaSensorScreenBlockEntity extends BlockEntity implements HaLive {

    /** Screen size limits, in percent, and the fixed graph resolution. */
    public static final int MIN_SCALE_PERCENT = 10;
    /**
     * Limits for the scale percentages in the settings. GRAPH_POINTS is also how many points each
     * history query asks for.
     */
    public static final int MAX_SCALE_PERCENT = 1000;
    public static final int GRAPH_POINTS = 96;

    /** At most this many extra entities can share the screen below the main number. */
    public static final int MAX_EXTRA = 5;

    /** Warn about missing history once, in the log, instead of once per screen. */
    private static final AtomicBoolean HISTORY_HINT_SHOWN = new AtomicBoolean();

    /** The player whose Home Assistant this screen reads from. */
    @Nullable private UUID owner;

    /**
     * Bound entities. Index 0 is the main one; the rest are extras stacked below it. A camera is
     * always alone here. Empty means nothing is bound yet.
     */
    private final List<ScreenSeries> series = new ArrayList<>();

    /**
     * Replaced as a whole rather than edited. applySettings always stores the sanitized form of
     * what was requested.
     */
    private ScreenSettings settings = ScreenSettings.DEFAULT;

    /** Server-only camera polling state; never saved, so a reload fetches a fresh picture. */
    private long lastCameraTick = Long.MIN_VALUE;

    /**
     * True while a camera fetch is in flight, so at most one runs at a time. It is cleared in the
     * completion callback on the server thread, whether the fetch succeeded or failed.
     */
    private boolean cameraFetching = false;

    /**
     * Change syncs are coalesced: a state that changes many times in a second costs one sync,
     * not many. {@value}-tick minimum gap keeps the network quiet for busy sensors.
     */
    private static final int SYNC_INTERVAL_TICKS = 10;

    /**
     * Long.MIN_VALUE means nothing has been sent yet. Readers test for it explicitly because now -
     * Long.MIN_VALUE overflows to a negative number, and that would read as "too soon" forever.
     */
    private long lastSyncTick = Long.MIN_VALUE;
    private boolean syncPending = false;

    /**
     * The screen's footprint on its face: how far it extends right and up of this block, and
     * whether a neighbouring screen has claimed this block.
     */
    public final ScreenSpan span = new ScreenSpan();

    /** Extent of a screen across neighbouring blocks. */
    public static final class ScreenSpan {
        public long computedAt = Long.MIN_VALUE;
        public boolean absorbed;
        /** Horizontal extent, in blocks to the right. */
        public int minRight;
        public int maxRight;
        /** Vertical extent, in blocks up. */
        public int minUp;
        public int maxUp;
    }

    public HaSensorScreenBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_SENSOR_SCREEN.get(), pos, blockState);
    }

    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** The main entity id, or {@code null} if nothing is bound yet. */
    @Nullable
    public String getBoundEntityId() {
        return series.isEmpty() ? null : series.get(0).entityId;
    }

    @Nullable
    public ScreenSeries primary() {
        return series.isEmpty() ? null : series.get(0);
    }

    /** Every series to draw, main first. */
    public List<ScreenSeries> getSeries() {
        // The live list, not a copy. Index 0 is the main series.
        return series;
    }

    /** Extra entity ids, in the order they stack below the main number. */
    public List<String> getExtraEntityIds() {
        List<String> ids = new ArrayList<>();
        // Starts at 1 to skip the main series. The result is a new list, so editing it leaves the
        // screen untouched.
        for (int i = 1; i < series.size(); i++) ids.add(series.get(i).entityId);
        return ids;
    }

    public boolean isCamera() {
        String id = getBoundEntityId();
        // Only the main entity's domain decides this; extras are never cameras.
        return id != null && "camera".equals(HaEntity.domainOf(id));
    }

    public ScreenSettings getSettings() {
        return settings;
    }

    // ----- text the renderer draws -----------------------------------------------------------

    /** First line: the main value, or its name when the name is shown on top. */
    @Nullable
    public String getDisplayLine1() {
        ScreenSeries p = primary();
        if (p == null) return HaMsg.key("screen_bind_prompt");

        if (!settings.showName()) return p.displayValue(settings.showUnit());

        // An entity with no friendly name shows its id instead.
        return p.name.isEmpty() ? p.entityId : p.name;
    }

    /** Second line: the value, only when the name takes the first line. */
    @Nullable
    public String getDisplayLine2() {
        ScreenSeries p = primary();
        // Null when nothing is bound, or when the value already sits on the first line.
        if (p == null || !settings.showName()) return null;
        return p.displayValue(settings.showUnit());
    }

    /** Scale of the first line; 100 while nothing is bound. */
    public int getLine1ScalePercent() {
        if (primary() == null) return 100;
        return settings.showName() ? settings.nameScalePercent() : settings.valueScalePercent();
    }

    public int getLine2ScalePercent() {
        return settings.valueScalePercent();
    }

    // ----- editing ----------------------------------------------------------------------------

    public void applySettings(ScreenSettings requested) {
        ScreenSettings old = settings;
        settings = requested.sanitized();

        // A new range invalidates what was recorded under the old one.
        boolean rangeChanged = old.graphRange() != settings.graphRange();
        boolean graphTurnedOn = settings.showGraph() && !old.showGraph();
        // Old points are cleared before the refetch, so samples taken under two ranges never mix.
        if (rangeChanged) for (ScreenSeries s : series) s.clearHistory();
        // This only takes effect when wantsHistory() holds. Otherwise requestHistory returns
        // without querying.
        if (rangeChanged || graphTurnedOn) requestHistoryForAll();

        setChanged();
        sync();
    }

    // ----- binding ----------------------------------------------------------------------------

    /** Binds {@code entityId} and sends the result back to the player as a packet. */
    public void tryBind(ServerPlayer player, String entityId) {
        String error = bind(player, entityId);
        if (error == null) {
            PacketDistributor.sendToPlayer(player,
                    new HaSensorBindResultPacket(worldPosition, true, Optional.of(entityId), Optional.empty()));
        } else {
            PacketDistributor.sendToPlayer(player,
                    new HaSensorBindResultPacket(worldPosition, false, Optional.empty(), Optional.of(error)));
        }
    }

    /**
     * Make {@code entityId} the screen's main entity. A camera drops any extras (it cannot stack),
     * and the main series starts fresh — a value from one entity tells you nothing about another.
     *
     * @return {@code null} on success, or a human-readable error
     */
    @Nullable
    public String bind(ServerPlayer player, String entityId) {
        String error = checkBindable(player, entityId);
        if (error != null) return error;

        // Looked up now, while the old main id is still in place.
        HaEntity entity = HaConnectionManager.getConnection(player.getUUID())
                .map(c -> c.entityCache().get(entityId)).orElse(null);

        // The main entity changes: history from the old one is meaningless.
        unsubscribeAll();
        ScreenSeries primary = new ScreenSeries(entityId);
        if (series.isEmpty()) {
            series.add(primary);
        } else {
            series.set(0, primary);
        }

        // A camera cannot stack with anything, and rebinding onto something already on the
        // screen must not put it on there twice.
        if ("camera".equals(HaEntity.domainOf(entityId))) {
            // Clears the extras in place. A camera screen always ends with exactly one series.
            series.subList(1, series.size()).clear();
        } else {
            // Walks backwards so remove(i) never skips the entry that shifts into slot i. It stops
            // at 1 so the new main series stays.
            for (int i = series.size() - 1; i >= 1; i--) {
                if (series.get(i).entityId.equals(entityId)) series.remove(i);
            }
        }

        setChanged();
        if (level != null) {
            // Re-registers every series, including the extras that unsubscribeAll just dropped.
            subscribeAll();
            if (entity != null) applyRemoteState(entity);
            requestHistory(primary);
        }
        return null;
    }

    /** Stack another entity's value under the main number. */
    @Nullable
    public String addExtra(ServerPlayer player, String entityId) {
        if (primary() == null) return HaMsg.key("err.bind_main_first");
        if (isCamera() || "camera".equals(HaEntity.domainOf(entityId))) {
            return HaMsg.key("err.camera_alone");
        }
        // The size includes the main series. With MAX_EXTRA = 5, a size of 6 (main plus five
        // extras) is full, and the message reports 6.
        if (series.size() > MAX_EXTRA) return HaMsg.key("err.screen_full", MAX_EXTRA + 1);
        // Also rejects the id of the main entity.
        for (ScreenSeries s : series) {
            if (s.entityId.equals(entityId)) return HaMsg.key("err.already_on_screen", entityId);
        }
        String error = checkBindable(player, entityId);
        if (error != null) return error;

        ScreenSeries extra = new ScreenSeries(entityId);
        series.add(extra);
        setChanged();
        if (level != null) {
            // Only the new id is registered, because the other series are already subscribed.
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            HaConnectionManager.getConnection(player.getUUID())
                    .map(c -> c.entityCache().get(entityId))
                    .ifPresent(this::applyRemoteState);
            requestHistory(extra);
        }
        sync();
        return null;
    }

    /** Unstacks the last extra. @return whether one was removed */
    public boolean removeLastExtra() {
        // A size below 2 means there is no extra. The main series is never removed here.
        if (series.size() < 2) return false;
        ScreenSeries removed = series.remove(series.size() - 1);
        if (owner != null && level != null) {
            HaConnectionManager.unregisterSubscriber(owner, removed.entityId, GlobalPos.of(level.dimension(), worldPosition));
        }
        setChanged();
        sync();
        return true;
    }

    /** Why this entity cannot go on the screen, or {@code null} if it can. */
    @Nullable
    private String checkBindable(ServerPlayer player, String entityId) {
        HaEntity entity = HaConnectionManager.getConnection(player.getUUID())
                .map(c -> c.entityCache().get(entityId)).orElse(null);
        // This order makes "not connected" win over "not exposed" when the player has no
        // connection.
        if (HaConnectionManager.getConnection(player.getUUID()).isEmpty()) return HaMsg.key("err.not_connected");
        if (entity == null) return HaMsg.key("err.not_exposed", entityId);
        if (!DomainCapability.isKnownDomain(entity.domain())) {
            return HaMsg.key("err.unsupported_domain", entityId, entity.domain());
        }
        return null;
    }

    // ----- live updates -----------------------------------------------------------------------

    @Override
    public void onLoad() {
        super.onLoad();
        // Client copies and unowned screens never subscribe or query history.
        if (level == null || level.isClientSide || owner == null) return;
        subscribeAll();
        requestHistoryForAll();
    }

    @Override
    public void applyRemoteState(HaEntity entity) {
        if (level == null || level.isClientSide) return;

        for (ScreenSeries s : series) {
            if (!s.entityId.equals(entity.entityId())) continue;
            s.name = entity.friendlyName() == null ? "" : entity.friendlyName();
            s.state = entity.state() == null ? "" : entity.state();
            Object unit = entity.attributes().get("unit_of_measurement");
            s.unit = unit instanceof String text ? text : "";
            // Records the sample with the current game time and the minutes-per-point setting.
            s.record(s.state, level.getGameTime(), settings.graphMinutesPerPoint());
        }

        setChanged();
        long now = level.getGameTime();
        // Example: a sync at tick 100, then an update at tick 105, sets the pending flag. The
        // first serverTick at or after tick 110 sends it.
        if (lastSyncTick != Long.MIN_VALUE && now - lastSyncTick < SYNC_INTERVAL_TICKS) {
            syncPending = true;
        } else {
            sync();
        }
    }

    /** History is needed for the graph, and whenever extras are stacked. */
    private boolean wantsHistory() {
        return settings.showGraph() || series.size() > 1;
    }

    private void requestHistoryForAll() {
        // Iterates a snapshot, so the loop is unaffected if the series list changes while requests
        // are issued.
        for (ScreenSeries s : new ArrayList<>(series)) requestHistory(s);
    }

    /** One HA history query per series; the result is applied on the server thread. */
    private void requestHistory(ScreenSeries target) {
        if (level == null || level.isClientSide || owner == null || !wantsHistory()) return;
        if (level.getServer() == null) return;

        HaConnectionManager.getConnection(owner).ifPresent(connection -> {
            // Converts minutes to hours. For example, a 60-minute range is queried as 1.0 hours.
            int range = settings.graphRange();
            double hours = ScreenSettings.GRAPH_RANGE_MINUTES[range] / 60.0;
            MinecraftServer server = level.getServer();
            connection.fetchHistory(target.entityId, hours, GRAPH_POINTS)
                    .whenComplete((values, error) -> server.execute(() -> {
                        if (error != null) {
                            // Worth knowing about exactly once, not on every screen.
                            if (!HISTORY_HINT_SHOWN.getAndSet(true)) {
                                ValdaLorMod.LOGGER.info("Home Assistant gave no recorded history for {} ({})."
                                        + " Graphs will fill up live instead."
                                        + " For history, update the ValdaLor integration to 0.5.0 or newer"
                                        + " and make sure the recorder is running.", target.entityId, error.getMessage());
                            }
                            ValdaLorMod.LOGGER.debug("No history for {}: {}", target.entityId, error.toString());
                            return;
                        }
                        // During the wait the block may have been removed, a rebind or unstack
                        // may have dropped this series, or the range may have changed. Its result
                        // is then discarded.
                        if (isRemoved() || level == null || !series.contains(target)
                                || settings.graphRange() != range) return;
                        target.replaceHistory(values, level.getGameTime());
                        setChanged();
                        sync();
                    }));
        });
    }

    // ----- server sync ------------------------------------------------------------------------

    /** Push the current state to tracking clients. */
    private void sync() {
        // Cleared first, so a sync from any path also satisfies a pending throttled one.
        syncPending = false;
        if (level == null || level.isClientSide) return;
        lastSyncTick = level.getGameTime();
        BlockState state = getBlockState();
        // UPDATE_CLIENTS sends the block update to clients tracking the block, built from
        // getUpdatePacket.
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Flushes a pending throttled sync, and on the server polls a bound camera for a new picture
     * while a player is close enough to see it.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HaSensorScreenBlockEntity be) {
        // A flag set here always has a recorded lastSyncTick, so this subtraction never starts
        // from the sentinel.
        if (be.syncPending && level.getGameTime() - be.lastSyncTick >= SYNC_INTERVAL_TICKS) be.sync();
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (be.owner == null || !be.isCamera()) return;

        long now = level.getGameTime();
        // Seconds to ticks at 20 ticks per second. For example, 5 seconds becomes 100 ticks.
        long interval = HaConfig.CAMERA_SCREEN_REFRESH_SECONDS.get() * 20L;
        if (be.cameraFetching || (be.lastCameraTick != Long.MIN_VALUE && now - be.lastCameraTick < interval)) return;

        // No one can see it: skip the fetch until a player comes back into range.
        if (!serverLevel.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 32.0)) return;
        Optional<HaConnection> connection = HaConnectionManager.getConnection(be.owner);
        if (connection.isEmpty()) return;

        // Both are set before the request. The interval therefore counts from the start of a
        // fetch, and a failed fetch also waits a full interval.
        be.cameraFetching = true;
        be.lastCameraTick = now;
        // Captured now so the log names the entity that was requested, even if the screen is
        // rebound meanwhile.
        String entityId = be.getBoundEntityId();
        connection.get().fetchCameraImage(entityId).whenComplete((bytes, error) -> serverLevel.getServer().execute(() -> {
            be.cameraFetching = false;
            if (error != null) {
                ValdaLorMod.LOGGER.debug("Camera picture for {} failed: {}", entityId, error.toString());
                return;
            }
            // A rebind to a non-camera entity during the fetch drops the picture.
            if (be.isRemoved() || !be.isCamera()) return;
            // Only to the players tracking this chunk.
            ChunkPos chunk = new ChunkPos(pos);
            PacketDistributor.sendToPlayersTrackingChunk(serverLevel, chunk,
                    new CameraScreenImagePacket(pos, bytes));
        }));
    }

    public void onBroken() {
        unsubscribeAll();
    }

    private void subscribeAll() {
        // Without an owner or a level there is nothing to register under, so this is a no-op.
        if (owner == null || level == null) return;
        for (ScreenSeries s : series) {
            HaConnectionManager.registerSubscriber(owner, s.entityId, GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    private void unsubscribeAll() {
        if (owner == null || level == null) return;
        for (ScreenSeries s : series) {
            HaConnectionManager.unregisterSubscriber(owner, s.entityId, GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    // ----- persistence ------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);

        tag.put("Settings", settings.save());
        ListTag list = new ListTag();
        for (ScreenSeries s : series) list.add(s.save());
        tag.put("Series", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;

        series.clear();
        // A Series list marks the current format. Without one, the flat keys of the older format
        // are read instead.
        if (tag.contains("Series", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Series", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) series.add(ScreenSeries.load(list.getCompound(i)));
            // Settings are read only in the current format. A missing tag falls back to the
            // defaults.
            settings = tag.contains("Settings")
                    ? ScreenSettings.load(tag.getCompound("Settings"))
                    : ScreenSettings.DEFAULT;
        } else {
            // Older saves: a single bound entity stored in flat keys.
            if (tag.contains("BoundEntityId")) {
                ScreenSeries legacy = new ScreenSeries(tag.getString("BoundEntityId"));
                legacy.name = tag.contains("LastFriendlyName") ? tag.getString("LastFriendlyName") : "";
                legacy.state = tag.contains("LastState") ? tag.getString("LastState") : "";
                // The older format stored no number, so the latest value is derived from the saved
                // state text.
                legacy.latest = ScreenSeries.toNumber(legacy.state);
                series.add(legacy);
            }
            settings = ScreenSettings.loadLegacy(tag);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Clients receive the full saved form: owner, settings and every series.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
