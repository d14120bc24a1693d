/*
 * Keeps one Home Assistant connection per player on the server and routes what each connection
 * reports to block positions registered under that player's UUID. Static concurrent maps hold the
 * shared state: live connections, per-entity subscriber positions, display and presence positions,
 * and a cache of access settings. Server start and stop events capture and drop the server
 * reference, login reconnects from stored credentials, and logout removes and closes the player's
 * connection. wireStateForwarding connects a connection's callbacks to the forwarding methods,
 * which skip missing levels and unloaded chunks. configure builds a separate candidate connection
 * and only swaps it into the map after connecting, listing and saving all succeed.
 */
package com.valdalor.network;

import com.valdalor.ValdaLorMod;
import com.valdalor.HaConfig;
import com.valdalor.block.HaServerBlock;
import com.valdalor.block.entity.HaActionBlockEntity;
import com.valdalor.block.entity.HaLive;
import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Server-side registry of Home Assistant connections, one per player.
 *
 * Blocks register here against an owning player UUID and the manager routes
 * state pushes from that player's connection to them. Credentials are
 * persisted per player and the connection is re-established on login.
 */
public final class HaConnectionManager {

    /**
     * Set on start and nulled on stop; each reader copies it into a local first, so the null check
     * and the later use see the same value.
     */
    private static volatile MinecraftServer server;

    /**
     * At most one live connection per player UUID; configure replaces the entry, while logout and
     * disconnect remove it.
     */
    private static final Map<UUID, HaConnection> CONNECTIONS = new ConcurrentHashMap<>();
    /**
     * Owner UUID to entity id to block positions; the inner key set is the set of entity ids the
     * connection subscribes to, so two blocks watching one entity give one key with two positions.
     */
    private static final Map<UUID, Map<String, Set<GlobalPos>>> SUBSCRIBERS = new ConcurrentHashMap<>();
    /** Server Display blocks per owner; they receive connection status updates. */
    private static final Map<UUID, Set<GlobalPos>> SERVER_DISPLAYS = new ConcurrentHashMap<>();
    /** Blocks reacting to the owner's online presence, per owner. */
    private static final Map<UUID, Set<GlobalPos>> PRESENCE_BLOCKS = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getAccessSettings; setAccessMode and setInvited overwrite entries and then
     * save them.
     */
    private static final Map<UUID, PlayerAccessStore.AccessSettings> ACCESS_CACHE = new ConcurrentHashMap<>();

    private HaConnectionManager() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Kept statically so helpers and connection callbacks can reach levels and the server
        // executor.
        server = event.getServer();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Connections are closed before the map is cleared, so none stays open after its entry is
        // gone.
        CONNECTIONS.values().forEach(HaConnection::disconnect);
        CONNECTIONS.clear();
        SUBSCRIBERS.clear();
        PRESENCE_BLOCKS.clear();
        // Access settings are the stopped world's; the next world loads its own.
        ACCESS_CACHE.clear();
        // With the reference null, runOnServerThread drops late tasks and the forwarding methods
        // return early.
        server = null;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players get a connection or the welcome message.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MinecraftServer srv = server;
        if (srv == null) {
            return;
        }

        // Welcome message for players who haven't configured HA yet (once).
        if (HaConfig.WELCOME_MESSAGE.get()
                && PlayerHaStore.load(srv, player.getUUID()).isEmpty()
                && !player.getPersistentData().getBoolean("valdalor_welcomed")) {
            // The flag lives in the player's persistent data, so the message is shown once per
            // player across sessions, and only while no credentials are stored.
            player.getPersistentData().putBoolean("valdalor_welcomed", true);
            player.sendSystemMessage(Component.translatable("message.valdalor.welcome"));
        }

        // Players without stored credentials get no connection created at login.
        PlayerHaStore.load(srv, player.getUUID()).ifPresent(creds -> {
            HaConnection connection = getOrCreateConnection(player.getUUID());
            wireStateForwarding(connection, player.getUUID());
            connection.connect(creds.url(), creds.token()).whenComplete((v, err) -> {
                if (err == null) {
                    onLoginConnected(connection, player.getUUID());
                } else {
                    ValdaLorMod.LOGGER.info("Auto-reconnect to Home Assistant failed for {}: {}",
                            player.getUUID(), err.getMessage());
                    // The connection keeps retrying by itself. When it next reports CONNECTED, the
                    // login's steps run once and the plain status forwarding is wired back.
                    connection.setOnStatusChanged(status -> {
                        // This handler replaces the one wireStateForwarding set, so displays still
                        // receive every status change while retries run.
                        forwardStatusToServerBlocks(player.getUUID(), connection);
                        if (status == HaConnection.Status.CONNECTED) {
                            wireStateForwarding(connection, player.getUUID());
                            onLoginConnected(connection, player.getUUID());
                        }
                    });
                }
            });
        });
    }

    private static void onLoginConnected(HaConnection connection, UUID playerId) {
        // Lists the entities after a successful connect, then subscribes the ids blocks have
        // registered so far and shows the listed count on the Home Server blocks.
        connection.listEntities().whenComplete((entities, listErr) -> {
            // Runs on both outcomes; listErr is ignored, so a failed listing still subscribes and
            // the displays show the entity cache's size instead.
            connection.subscribeEntities(Set.copyOf(subscriberEntityIds(playerId)));
            forwardStatusToServerBlocks(playerId, connection);
        });
        // Presence blocks touch levels, so the update is queued on the server thread rather than
        // run in the connection's callback.
        runOnServerThread(() -> updatePresenceState(playerId, true));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Presence goes offline even when the player had no connection.
        updatePresenceState(id, false);
        // Stored credentials are kept here, unlike disconnect(server, id), so the next login
        // reconnects automatically.
        HaConnection connection = CONNECTIONS.remove(id);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static Optional<HaConnection> getConnection(UUID playerId) {
        // Empty when the player has no connection in the map.
        return Optional.ofNullable(CONNECTIONS.get(playerId));
    }

    public static HaConnection getOrCreateConnection(UUID playerId) {
        // computeIfAbsent creates the connection atomically, so concurrent callers share one
        // instance.
        return CONNECTIONS.computeIfAbsent(playerId,
                id -> new HaConnection(id, HaConnectionManager::runOnServerThread));
    }

    /**
     * Connects a player, checks that entities can be listed, and persists the
     * credentials before replacing any existing connection.
     */
    public static void configure(ServerPlayer player, String url, String token,
                                 Consumer<ConfigureResult> callback) {
        // Captured up front because the store calls below run later inside completion callbacks.
        MinecraftServer srv = player.getServer();
        // The candidate stays out of CONNECTIONS until it has proven itself, so a failed attempt
        // leaves the existing connection untouched.
        HaConnection candidate = new HaConnection(player.getUUID(), HaConnectionManager::runOnServerThread);

        candidate.connect(url, token).whenComplete((v, connectError) -> {
            if (connectError != null) {
                // Each failure path closes the candidate before reporting, so no unreferenced
                // connection is left running.
                candidate.disconnect();
                callback.accept(ConfigureResult.error(describeError(connectError)));
                return;
            }
            candidate.listEntities().whenComplete((entities, listError) -> {
                if (listError != null) {
                    candidate.disconnect();
                    // Any listing failure maps to this one message key, whatever its cause.
                    callback.accept(ConfigureResult.error(
                            HaMsg.key("err.integration_missing")));
                    return;
                }
                try {
                    // Saving comes before the swap: if it throws, the old connection stays in
                    // place and the caller gets err.save_failed.
                    PlayerHaStore.save(srv, player.getUUID(), url, token);
                } catch (Exception e) {
                    ValdaLorMod.LOGGER.error("Failed to persist Home Assistant credentials", e);
                    candidate.disconnect();
                    callback.accept(ConfigureResult.error(HaMsg.key("err.save_failed")));
                    return;
                }
                // put returns the previous connection, which is closed only after the new one is
                // in the map, so the entry is never missing.
                HaConnection old = CONNECTIONS.put(player.getUUID(), candidate);
                if (old != null) {
                    old.disconnect();
                }
                // Forwarding is wired only once the candidate is the stored connection, so failed
                // candidates never push to blocks.
                wireStateForwarding(candidate, player.getUUID());
                // registerSubscriber only resubscribes the connection already in the map, so the
                // new one subscribes the full current id set here.
                candidate.subscribeEntities(Set.copyOf(subscriberEntityIds(player.getUUID())));
                // The reported count is the number of entities just listed.
                callback.accept(ConfigureResult.success(entities.size()));
            });
        });
    }

    /** Re-establishes a connection from saved credentials. */
    public static void reconnect(ServerPlayer player, Consumer<ConfigureResult> callback) {
        MinecraftServer srv = player.getServer();
        UUID id = player.getUUID();
        Optional<PlayerHaStore.StoredCredentials> stored = PlayerHaStore.load(srv, id);
        if (stored.isEmpty()) {
            callback.accept(ConfigureResult.error(
                    HaMsg.key("err.no_saved")));
            return;
        }
        PlayerHaStore.StoredCredentials creds = stored.get();
        // Reuses the existing connection when present; wireStateForwarding also replaces any retry
        // handler installed at login.
        HaConnection connection = getOrCreateConnection(id);
        wireStateForwarding(connection, id);
        connection.connect(creds.url(), creds.token()).whenComplete((v, err) -> {
            if (err != null) {
                callback.accept(ConfigureResult.error(describeError(err)));
                return;
            }
            connection.listEntities().whenComplete((entities, listErr) -> {
                // A failed listing still reports success, with the count taken from the entity
                // cache; for example, 12 cached entities and a failed list give success(12).
                int count = listErr == null ? entities.size() : connection.entityCache().size();
                connection.subscribeEntities(Set.copyOf(subscriberEntityIds(id)));
                callback.accept(ConfigureResult.success(count));
            });
        });
    }

    public static void disconnect(ServerPlayer player) {
        // Goes through the two-argument form, so the stored credentials are deleted as well.
        disconnect(player.getServer(), player.getUUID());
    }

    public static void disconnect(MinecraftServer server, UUID playerId) {
        HaConnection connection = CONNECTIONS.remove(playerId);
        if (connection != null) {
            connection.disconnect();
        }
        // Deleting the credentials stops the next login from reconnecting automatically.
        PlayerHaStore.delete(server, playerId);
    }

    // ---- Server Display tracking ---------------------------------------

    public static void registerServerDisplay(UUID playerId, GlobalPos pos) {
        // CopyOnWriteArraySet lets the forwarding loops iterate while blocks register or
        // unregister; adding the same position twice has no effect.
        SERVER_DISPLAYS.computeIfAbsent(playerId, id -> new CopyOnWriteArraySet<>()).add(pos);
    }

    public static void unregisterServerDisplay(UUID playerId, GlobalPos pos) {
        Set<GlobalPos> positions = SERVER_DISPLAYS.get(playerId);
        if (positions != null) {
            // An emptied set stays in the map; the forwarding methods treat it as nothing to do.
            positions.remove(pos);
        }
    }

    // ---- Presence blocks ----------------------------------------------

    public static void registerPresenceBlock(UUID playerId, GlobalPos pos) {
        PRESENCE_BLOCKS.computeIfAbsent(playerId, id -> new CopyOnWriteArraySet<>()).add(pos);
    }

    public static void unregisterPresenceBlock(UUID playerId, GlobalPos pos) {
        Set<GlobalPos> positions = PRESENCE_BLOCKS.get(playerId);
        if (positions != null) {
            positions.remove(pos);
        }
    }

    /**
     * Reached from the logout event and through runOnServerThread after login.
     */
    private static void updatePresenceState(UUID playerId, boolean online) {
        Set<GlobalPos> positions = PRESENCE_BLOCKS.get(playerId);
        MinecraftServer srv = server;
        if (positions == null || positions.isEmpty() || srv == null) {
            return;
        }
        for (GlobalPos gp : positions) {
            ServerLevel level = srv.getLevel(gp.dimension());
            // Positions in missing dimensions or unloaded chunks are skipped, so the block entity
            // lookup runs only on loaded positions.
            if (level == null || !level.isLoaded(gp.pos())) {
                continue;
            }
            // Positions whose block entity is gone or of another type are skipped but stay
            // registered.
            if (level.getBlockEntity(gp.pos()) instanceof HaActionBlockEntity action) {
                action.applyPresence(online);
            }
        }
    }

    // ---- Subscription routing -------------------------------------------

    /**
     * Registers a block to receive push updates for one entity of the
     * player's connection. Triggers a re-subscribe on the HA connection so
     * enabling a block while online takes effect immediately.
     */
    public static void registerSubscriber(UUID playerId, String entityId, GlobalPos pos) {
        // Both map levels are created on demand; a repeated registration of the same position
        // changes nothing.
        SUBSCRIBERS.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(entityId, id -> new CopyOnWriteArraySet<>())
                .add(pos);
        // Only a player with a connection resubscribes now; otherwise the ids are picked up by the
        // subscribe calls after the next connect.
        getConnection(playerId).ifPresent(c -> c.subscribeEntities(subscriberEntityIds(playerId)));
    }

    public static void unregisterSubscriber(UUID playerId, String entityId, GlobalPos pos) {
        Map<String, Set<GlobalPos>> byEntity = SUBSCRIBERS.get(playerId);
        if (byEntity == null) {
            return;
        }
        Set<GlobalPos> positions = byEntity.get(entityId);
        if (positions != null) {
            // The entity key stays even when its set becomes empty, so that id is still included
            // in later subscribe calls.
            positions.remove(pos);
        }
    }

    /** Total block positions subscribed to the player's entities. */
    public static int subscribedBlockCount(UUID playerId) {
        // Counts positions per entity, so one block registered under two entities counts twice;
        // with sets of sizes 2 and 1 the total is 3.
        Map<String, Set<GlobalPos>> byEntity = SUBSCRIBERS.get(playerId);
        if (byEntity == null) return 0;
        int total = 0;
        for (Set<GlobalPos> positions : byEntity.values()) {
            total += positions.size();
        }
        return total;
    }

    public static boolean hasSavedCredentials(ServerPlayer player) {
        return PlayerHaStore.load(player.getServer(), player.getUUID()).isPresent();
    }

    private static Set<String> subscriberEntityIds(UUID playerId) {
        Map<String, Set<GlobalPos>> byEntity = SUBSCRIBERS.get(playerId);
        // Returns a snapshot, so later registrations don't change a set already handed to the
        // connection.
        return byEntity == null ? Set.of() : Set.copyOf(byEntity.keySet());
    }

    private static void wireStateForwarding(HaConnection connection, UUID playerId) {
        // Both handlers are overwritten on every call; the most recent wiring wins.
        connection.setOnStateChanged((entityId, entity) ->
                forwardStateToBlocks(playerId, entityId, entity));
        connection.setOnStatusChanged(status ->
                forwardStatusToServerBlocks(playerId, connection));
    }

    /** Pushes live connection status to this owner's Server Display blocks. */
    private static void forwardStatusToServerBlocks(UUID playerId, HaConnection connection) {
        // The connection's status, count and error are read when the task runs on the server
        // thread, not when the change fired.
        runOnServerThread(() -> {
            Set<GlobalPos> positions = SERVER_DISPLAYS.get(playerId);
            MinecraftServer srv = server;
            if (positions == null || positions.isEmpty() || srv == null) return;

            // One snapshot is built and shared by every display position.
            LiveStatus liveStatus = new LiveStatus(
                    mapStatus(connection.status()),
                    connection.entityCache().size(),
                    connection.lastError());
            for (GlobalPos gp : positions) {
                ServerLevel level = srv.getLevel(gp.dimension());
                if (level == null || !level.isLoaded(gp.pos())) continue;
                var be = level.getBlockEntity(gp.pos());
                if (be instanceof HaServerBlockEntity serverBe) {
                    serverBe.applyLiveStatus(liveStatus);
                }
            }
        });
    }

    /**
     * IDLE and CLOSED both show as OFF; this enum switch expression has no default, so it must
     * name every constant.
     */
    private static HaServerBlock.Status mapStatus(HaConnection.Status status) {
        return switch (status) {
            case CONNECTING -> HaServerBlock.Status.CONNECTING;
            case CONNECTED -> HaServerBlock.Status.CONNECTED;
            case ERROR -> HaServerBlock.Status.ERROR;
            case RECONNECTING -> HaServerBlock.Status.RECONNECTING;
            case IDLE, CLOSED -> HaServerBlock.Status.OFF;
        };
    }

    /** Live snapshot pushed to Server Display blocks. */
    public record LiveStatus(HaServerBlock.Status status,
                             int entityCount, String error) {
    }

    private static void forwardStateToBlocks(UUID playerId, String entityId, HaEntity entity) {
        // An unknown owner or entity returns silently; the state is simply not routed.
        Map<String, Set<GlobalPos>> byEntity = SUBSCRIBERS.get(playerId);
        if (byEntity == null) {
            return;
        }
        Set<GlobalPos> positions = byEntity.get(entityId);
        if (positions == null || positions.isEmpty()) {
            return;
        }
        MinecraftServer srv = server;
        if (srv == null) {
            return;
        }
        for (GlobalPos gp : positions) {
            ServerLevel level = srv.getLevel(gp.dimension());
            if (level == null || !level.isLoaded(gp.pos())) {
                continue;
            }
            // Matches on the HaLive type, so any block entity implementing it receives states, not
            // just one block class.
            if (level.getBlockEntity(gp.pos()) instanceof HaLive live) {
                live.applyRemoteState(entity);
            }
        }
    }

    // ---- Player access model -----------------------------------------

    /** Whether {@code player} may use blocks owned by {@code owner}. */
    public static boolean canInteract(UUID owner, Player player) {
        // A block with no owner can be used by nobody.
        if (owner == null) {
            return false;
        }
        // The owner is allowed whatever the access mode.
        if (owner.equals(player.getUUID())) {
            return true;
        }
        PlayerAccessStore.AccessSettings settings = getAccessSettings(owner);
        // OPEN admits everyone; any other mode admits only UUIDs in the invited set.
        return settings.mode() == PlayerAccessStore.AccessMode.OPEN
                || settings.invited().contains(player.getUUID());
    }

    public static PlayerAccessStore.AccessSettings getAccessSettings(UUID owner) {
        // Loaded from storage once per owner and then served from the cache until the server
        // stops.
        return ACCESS_CACHE.computeIfAbsent(owner,
                id -> PlayerAccessStore.load(server, id));
    }

    public static void setAccessMode(UUID owner, PlayerAccessStore.AccessMode mode) {
        // withMode derives new settings from the current ones; the cache is updated before saving,
        // so reads see the new value at once.
        PlayerAccessStore.AccessSettings updated =
                PlayerAccessStore.withMode(getAccessSettings(owner), mode);
        ACCESS_CACHE.put(owner, updated);
        PlayerAccessStore.save(server, owner, updated);
    }

    public static void setInvited(UUID owner, UUID playerId, boolean invited) {
        // Same pattern as setAccessMode, with the invite list changed for one player.
        PlayerAccessStore.AccessSettings updated =
                PlayerAccessStore.withInvited(getAccessSettings(owner), playerId, invited);
        ACCESS_CACHE.put(owner, updated);
        PlayerAccessStore.save(server, owner, updated);
    }

    /**
     * With no server running, the task is dropped silently; otherwise it is handed to the server's
     * executor.
     */
    private static void runOnServerThread(Runnable task) {
        MinecraftServer srv = server;
        if (srv != null) {
            srv.execute(task);
        }
    }

    private static String describeError(Throwable t) {
        // Unwraps one level, since failures seen by dependent stages usually arrive wrapped in a
        // CompletionException.
        Throwable cause = t.getCause() != null ? t.getCause() : t;
        String message = cause.getMessage();
        // Timeouts get a translation key; other errors return their message, or the class name
        // when the message is null, such as "ConnectException".
        if (cause instanceof TimeoutException) {
            return HaMsg.key("err.timeout");
        }
        return message != null ? message : cause.getClass().getSimpleName();
    }

    /**
     * success always has a null error, and error always has a count of 0.
     */
    public record ConfigureResult(boolean success, int entityCount, String error) {
        public static ConfigureResult success(int entityCount) {
            return new ConfigureResult(true, entityCount, null);
        }

        public static ConfigureResult error(String message) {
            return new ConfigureResult(false, 0, message);
        }
    }
}
