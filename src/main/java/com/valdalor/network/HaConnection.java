/*
 * Keeps one player's websocket session to a home automation server and turns its JSON messages
 * into futures and entity updates. connect records the URL and token, and doConnect checks the
 * host, opens the socket and waits for the auth handshake before the status becomes CONNECTED.
 * Commands get increasing ids, are queued through a single send chain, and are matched to replies
 * by id in pendingResults. Events for subscribed entities update entityCache and reach the state
 * callback on the main-thread executor. A generation counter makes callbacks from replaced or
 * closed attempts do nothing, and failures schedule reconnects with growing delays while a
 * connection is wanted.
 */
package com.valdalor.network;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.valdalor.ValdaLorMod;
import com.valdalor.HaConfig;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class HaConnection {

    /**
     * RECONNECTING is set only by scheduleReconnect, and CLOSED only by disconnect, which makes
     * later close callbacks skip reconnecting.
     */
    public enum Status { IDLE, CONNECTING, CONNECTED, ERROR, RECONNECTING, CLOSED }

    private static final Gson GSON = new Gson();
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Shared by every callService call on this connection, so the configured calls-per-second
     * limit applies per player.
     */
    private final HaGuards.RateLimiter serviceLimiter = new HaGuards.RateLimiter();

    private final UUID playerId;
    private final Executor mainThreadExecutor;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private volatile WebSocket webSocket;
    private volatile Status status = Status.IDLE;
    private volatile String lastError;
    private volatile String url;
    private volatile String token;
    /**
     * True between connect and disconnect; every reconnect path checks it, so nothing reconnects
     * after an explicit disconnect.
     */
    private volatile boolean wantsConnection = false;
    /**
     * Drives the backoff exponent in scheduleReconnect and is reset to zero by connect and after
     * each successful auth.
     */
    private volatile int reconnectAttempts = 0;
    // Bumped on every connect/disconnect; callbacks from older attempts are ignored.
    private final AtomicInteger generation = new AtomicInteger(0);

    /**
     * Entity ids from the most recent subscribeEntities call; after a successful re-auth they are
     * subscribed again, because retirePreviousAttempt drops the old subscription command ids.
     */
    private volatile Set<String> lastSubscribedEntityIds = Set.of();

    /**
     * Collects partial text frames until a frame marked last arrives; it is emptied after each
     * full message and when an attempt is retired.
     */
    private final StringBuilder frameBuffer = new StringBuilder();
    /**
     * Tail of the send queue; each send is chained after it and it is replaced by a completed
     * future when an attempt is retired.
     */
    private volatile CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    /**
     * Starts at 1 so that no command id clashes with key 0, which the auth handshake uses.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    // Key 0 is reserved for the authentication handshake.
    private final Map<Integer, CompletableFuture<JsonObject>> pendingResults =
            new ConcurrentHashMap<>();
    /**
     * Filled by listEntities and by subscribed state events, and returned directly by
     * entityCache().
     */
    private final Map<String, HaEntity> entityCache = new ConcurrentHashMap<>();
    /**
     * Maps a subscribe command id to the ids it asked for; incoming events carry that command id
     * and are filtered against this set.
     */
    private final Map<Integer, Set<String>> subscriptionCommands = new ConcurrentHashMap<>();

    private BiConsumer<String, HaEntity> onStateChanged = (id, entity) -> {};
    private Consumer<Status> onStatusChanged = s -> {};

    /**
     * The executor receives state-change callbacks and the close handling, so those run on the
     * thread it represents rather than on the socket's thread.
     */
    public HaConnection(UUID playerId, Executor mainThreadExecutor) {
        this.playerId = playerId;
        this.mainThreadExecutor = mainThreadExecutor;
    }


    public void setOnStateChanged(BiConsumer<String, HaEntity> callback) {
        this.onStateChanged = callback;
    }

    public void setOnStatusChanged(Consumer<Status> callback) {
        this.onStatusChanged = callback;
    }

    public Status status() {
        return status;
    }

    public String lastError() {
        return lastError;
    }

    public Map<String, HaEntity> entityCache() {
        return entityCache;
    }


    /**
     * Resets the attempt counter, so a manual connect always starts with the shortest backoff
     * delay.
     */
    public CompletableFuture<Void> connect(String url, String token) {
        this.url = url;
        this.token = token;
        this.wantsConnection = true;
        this.reconnectAttempts = 0;
        return doConnect();
    }

    private CompletableFuture<Void> doConnect() {
        // Taking the new generation before retiring makes every callback of the old attempt see
        // itself as stale from this point on.
        int gen = generation.incrementAndGet();
        retirePreviousAttempt();
        setStatus(Status.CONNECTING);

        CompletableFuture<Void> result = new CompletableFuture<>();
        final URI wsUri;
        try {
            wsUri = toWebSocketUri(url);
            // A URI without a host, or one carrying user:password info, is refused before any
            // network traffic.
            if (wsUri.getHost() == null || wsUri.getUserInfo() != null) {
                throw new IllegalArgumentException(HaMsg.key("err.url_no_host"));
            }
            if (!HaConfig.isHostAllowed(wsUri.getHost())) {
                throw new IllegalArgumentException(HaMsg.key("err.host_not_allowed"));
            }
        } catch (IllegalArgumentException e) {
            // Messages that are already translation keys pass through unchanged, while others,
            // such as the URI parser's, are wrapped in the bad-URL key.
            String message = e.getMessage() != null && e.getMessage().startsWith("message.valdalor.")
                    ? e.getMessage() : HaMsg.key("err.bad_url", String.valueOf(e.getMessage()));
            setError(message);
            result.completeExceptionally(new IllegalArgumentException(message));
            return result;
        }

        CompletableFuture<JsonObject> authFuture = new CompletableFuture<>();
        // Registered before the socket opens, so an auth_ok or auth_invalid reply is always
        // matched, whichever arrives first.
        pendingResults.put(0, authFuture);

        httpClient.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(wsUri, new Listener(gen))
                .whenComplete((ws, error) -> {
                    // A socket that finishes opening after a newer attempt or a disconnect is
                    // aborted, so it does not linger beside the current one.
                    if (!isCurrent(gen)) {
                        if (ws != null) {
                            ws.abort();
                        }
                        return;
                    }
                    if (error != null) {
                        String message = HaMsg.key("err.unreachable",
                                wsUri.getHost() + (wsUri.getPort() > 0 ? ":" + wsUri.getPort() : ""));
                        ValdaLorMod.LOGGER.debug("Connect failed: {}", String.valueOf(error));
                        setError(message);
                        result.completeExceptionally(new IllegalStateException(message));
                        if (wantsConnection) {
                            scheduleReconnect();
                        }
                    } else {
                        // Also set in Listener.onOpen; either assignment gives sendCommand a
                        // socket once auth completes.
                        webSocket = ws;
                    }
                });

        // The handshake must finish within 15 seconds, counted from here and so including the time
        // spent opening the socket.
        authFuture.orTimeout(15, TimeUnit.SECONDS).whenComplete((msg, error) -> {
            if (!isCurrent(gen)) {
                return;
            }
            if (error != null) {
                Throwable cause = error.getCause();
                // An auth_invalid failure carries a keyed message, possibly wrapped in a
                // completion exception, so both the exception and its cause are checked; anything
                // else, such as the orTimeout TimeoutException, reports the timeout key.
                String message = cause instanceof IllegalStateException ise
                        && ise.getMessage() != null
                        && ise.getMessage().startsWith("message.valdalor.")
                        ? ise.getMessage()
                        : (error instanceof IllegalStateException ise2
                        && ise2.getMessage() != null
                        && ise2.getMessage().startsWith("message.valdalor.")
                        ? ise2.getMessage() : HaMsg.key("err.timeout"));
                // auth_invalid has already called setError with the same key, so the check avoids
                // a second warning and a second ERROR status notice.
                if (!message.equals(lastError)) {
                    setError(message);
                }
                result.completeExceptionally(new IllegalStateException(message));
                if (wantsConnection) {
                    scheduleReconnect();
                }
            } else {
                lastError = null;
                setStatus(Status.CONNECTED);
                reconnectAttempts = 0;
                // Read once into a local so that a subscribeEntities call running at the same time
                // cannot swap the set between the check and the call.
                Set<String> toResubscribe = lastSubscribedEntityIds;
                if (!toResubscribe.isEmpty()) {
                    subscribeEntities(toResubscribe);
                }
                result.complete(null);
            }
        });

        return result;
    }

    private boolean isCurrent(int gen) {
        return generation.get() == gen;
    }

    /**
     * Pending futures, including the previous auth future, fail with a superseded error and are
     * dropped, and old subscription ids are forgotten, so replies from the old socket can never be
     * matched.
     */
    private void retirePreviousAttempt() {
        WebSocket old = webSocket;
        if (old != null) {
            old.abort();
        }
        frameBuffer.setLength(0);
        sendChain = CompletableFuture.completedFuture(null);
        for (CompletableFuture<JsonObject> pending : pendingResults.values()) {
            pending.completeExceptionally(
                    new IllegalStateException("Superseded by a newer connection attempt"));
        }
        pendingResults.clear();
        subscriptionCommands.clear();
    }

    public void disconnect() {
        wantsConnection = false;
        // Bumping the generation turns every outstanding callback of the current attempt into a
        // no-op, including a scheduled reconnect.
        generation.incrementAndGet();
        setStatus(Status.CLOSED);
        WebSocket ws = webSocket;
        if (ws != null) {
            // The close is sent without waiting, and a failed close is ignored because the
            // connection is being dropped anyway.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "disconnect").exceptionally(e -> null);
        }
        pendingResults.values().forEach(f -> f.cancel(true));
        pendingResults.clear();
    }


    private static final long HISTORY_TTL_MILLIS = 30_000L;
    private static final long CAMERA_TTL_MILLIS = 2_000L;
    private static final int MAX_CACHED = 64;

    /**
     * Stores the future instead of its value, so callers arriving while a request is in flight
     * share that one request.
     */
    private record Cached<T>(CompletableFuture<T> future, long atMillis) {
    }

    private final Map<String, Cached<float[]>> historyCache = new ConcurrentHashMap<>();
    private final Map<String, Cached<byte[]>> cameraCache = new ConcurrentHashMap<>();

    private static final int MAX_CAMERA_BYTES = 256 * 1024;

    /**
     * A hit younger than the TTL is returned as is. When the map holds 64 entries, expired ones
     * are removed first and the whole map is cleared if it is still full. A failed future is
     * evicted so the next call tries again, while a successful one stays until its TTL runs out.
     */
    private static <T> CompletableFuture<T> cached(Map<String, Cached<T>> cache, String key,
                                                   long ttlMillis, Supplier<CompletableFuture<T>> loader) {
        long now = System.currentTimeMillis();
        Cached<T> hit = cache.get(key);
        if (hit != null && now - hit.atMillis() < ttlMillis) {
            return hit.future();
        }
        if (cache.size() >= MAX_CACHED) {
            cache.values().removeIf(c -> now - c.atMillis() >= ttlMillis);
            if (cache.size() >= MAX_CACHED) {
                cache.clear();
            }
        }
        CompletableFuture<T> future = loader.get();
        cache.put(key, new Cached<>(future, now));
        future.whenComplete((value, error) -> {
            if (error != null) {
                cache.remove(key);
            }
        });
        return future;
    }

    public CompletableFuture<float[]> fetchHistory(String entityId, double hours, int points) {
        // The key combines all three arguments, for example "sensor.temp|24.0|48", so the same
        // entity with a different range or point count is fetched separately.
        return cached(historyCache, entityId + '|' + hours + '|' + points, HISTORY_TTL_MILLIS,
                () -> requestHistory(entityId, hours, points));
    }

    private CompletableFuture<float[]> requestHistory(String entityId, double hours, int points) {
        JsonObject cmd = cmd("valdalor/get_history");
        cmd.addProperty("entity_id", entityId);
        cmd.addProperty("hours", hours);
        cmd.addProperty("points", points);
        return sendCommand(cmd).thenApply(result -> {
            JsonArray array = result.getAsJsonArray("values");
            float[] values = new float[array.size()];
            for (int i = 0; i < values.length; i++) {
                JsonElement v = array.get(i);
                // A JSON null in the values array becomes NaN, so gaps keep their position in the
                // array.
                values[i] = v.isJsonNull() ? Float.NaN : v.getAsFloat();
            }
            return values;
        });
    }

    public CompletableFuture<byte[]> fetchCameraImage(String entityId) {
        return cached(cameraCache, entityId, CAMERA_TTL_MILLIS, () -> requestCameraImage(entityId));
    }

    private CompletableFuture<byte[]> requestCameraImage(String entityId) {
        // Only lowercase ids like "camera.front_door" pass; anything else could change the request
        // path built below, so it is refused before any request.
        if (!entityId.matches("[a-z0-9_]+\\.[a-z0-9_]+")) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("not an entity id"));
        }
        // CONNECTED is only set after the URL passed its checks and auth_ok, so the token goes to
        // no host the connection refused.
        if (status != Status.CONNECTED) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not connected to Home Assistant"));
        }
        URI ws;
        try {
            ws = toWebSocketUri(url);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.failedFuture(e);
        }
        String path = ws.getPath().replaceAll("/api/websocket$", "");
        URI http = URI.create((ws.getScheme().equals("wss") ? "https" : "http")
                + "://" + ws.getRawAuthority() + path + "/api/camera_proxy/" + entityId + "?width=480");
        HttpRequest request = HttpRequest.newBuilder(http)
                .timeout(Duration.ofSeconds(8))
                .header("Authorization", "Bearer " + token)
                .GET().build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    // Accepts only HTTP 200 with a body between 1 byte and MAX_CAMERA_BYTES
                    // (262144); any other reply fails the future.
                    if (response.statusCode() != 200 || response.body().length == 0
                            || response.body().length > MAX_CAMERA_BYTES) {
                        throw new IllegalStateException("camera picture unavailable (HTTP "
                                + response.statusCode() + ')');
                    }
                    return response.body();
                });
    }


    public CompletableFuture<List<HaEntity>> listEntities() {
        return sendCommand(cmd("valdalor/list_entities")).thenApply(result -> {
            List<HaEntity> entities = new ArrayList<>();
            JsonArray array = result.getAsJsonArray("entities");
            for (JsonElement el : array) {
                entities.add(parseEntity(el.getAsJsonObject()));
            }
            // The cache is filled only after every element has parsed, so a bad element leaves the
            // cache untouched and fails the future.
            for (HaEntity e : entities) {
                entityCache.put(e.entityId(), e);
            }
            return entities;
        });
    }

    public CompletableFuture<Void> subscribeEntities(Set<String> entityIds) {
        // Stored before sending, so the set is resubscribed after a reconnect even if this send
        // fails because the socket is not yet connected.
        this.lastSubscribedEntityIds = entityIds;
        JsonObject cmd = cmd("valdalor/subscribe_entities");
        JsonArray ids = new JsonArray();
        entityIds.forEach(ids::add);
        cmd.add("entity_ids", ids);
        int id = cmd.get("id").getAsInt();
        // Registered before the command is sent, so events with this id that arrive right after
        // the reply are already recognised.
        this.subscriptionCommands.put(id, entityIds);
        return sendCommand(cmd).thenApply(r -> null);
    }

    public CompletableFuture<Void> callService(String domain, String service,
                                               String entityId, Map<String, Object> data) {
        // Calls over the limit are refused locally and never reach the socket.
        if (!serviceLimiter.tryAcquire(HaConfig.SERVICE_CALLS_PER_SECOND.get())) {
            ValdaLorMod.LOGGER.debug("Dropping {}.{} for player {}: service call rate limit",
                    domain, service, playerId);
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Too many commands - slow down"));
        }
        JsonObject cmd = cmd("valdalor/call_service");
        cmd.addProperty("domain", domain);
        cmd.addProperty("service", service);
        cmd.addProperty("entity_id", entityId);
        // The data field is left out when the map is null or empty.
        if (data != null && !data.isEmpty()) {
            cmd.add("data", GSON.toJsonTree(data));
        }
        return sendCommand(cmd).thenApply(r -> null);
    }

    public CompletableFuture<String> sendCameraFrame(String cameraId, String friendlyName,
                                                     String imageBase64) {
        JsonObject cmd = cmd("valdalor/camera_frame");
        cmd.addProperty("camera_id", cameraId);
        cmd.addProperty("friendly_name", friendlyName);
        cmd.addProperty("image_base64", imageBase64);
        // Yields the entity id reported by the server, or null when the result has none.
        return sendCommand(cmd).thenApply(result ->
                result != null && result.has("entity_id") && !result.get("entity_id").isJsonNull()
                        ? result.get("entity_id").getAsString() : null);
    }

    public CompletableFuture<Void> sendCameraRemoved(String cameraId) {
        JsonObject cmd = cmd("valdalor/camera_removed");
        cmd.addProperty("camera_id", cameraId);
        return sendCommand(cmd).thenApply(result -> null);
    }

    private JsonObject cmd(String type) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", nextId.getAndIncrement());
        obj.addProperty("type", type);
        return obj;
    }

    /**
     * Fails at once unless auth has completed, since the status becomes CONNECTED only after
     * auth_ok. The future is stored under the command's id before sending, so a fast reply always
     * finds it, and it fails with a timeout after REQUEST_TIMEOUT if no result arrives.
     */
    private CompletableFuture<JsonObject> sendCommand(JsonObject command) {
        WebSocket ws = webSocket;
        if (ws == null || status != Status.CONNECTED) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("Not connected to Home Assistant"));
        }
        int id = command.get("id").getAsInt();
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        pendingResults.put(id, future);
        send(ws, GSON.toJson(command));
        return future.orTimeout(REQUEST_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
    }

    /** A websocket takes one send at a time, so each text waits for the previous send to finish. */
    private synchronized void send(WebSocket ws, String text) {
        // handle turns a failed earlier send into a normal completion, so one failed send does not
        // block every later text.
        sendChain = sendChain.handle((r, e) -> null).thenCompose(r -> ws.sendText(text, true));
    }

    /**
     * Carries the error message from a failed result reply, or "unknown error" when the reply has
     * none.
     */
    public static final class HaCommandException extends RuntimeException {
        public HaCommandException(String technicalDetails) {
            super(technicalDetails);
        }
    }

    /**
     * Missing or null fields fall back: the domain comes from the entity id, the friendly name is
     * the entity id itself, and the state is "unknown".
     */
    private static HaEntity parseEntity(JsonObject obj) {
        Map<String, Object> attrs = new HashMap<>();
        if (obj.has("attributes") && obj.get("attributes").isJsonObject()) {
            JsonObject attrObj = obj.getAsJsonObject("attributes");
            for (String key : attrObj.keySet()) {
                attrs.put(key, plainValue(attrObj.get(key)));
            }
        }
        return new HaEntity(
                obj.get("entity_id").getAsString(),
                obj.has("domain") && !obj.get("domain").isJsonNull()
                        ? obj.get("domain").getAsString()
                        : HaEntity.domainOf(obj.get("entity_id").getAsString()),
                obj.has("friendly_name") && !obj.get("friendly_name").isJsonNull()
                        ? obj.get("friendly_name").getAsString()
                        : obj.get("entity_id").getAsString(),
                obj.has("state") && !obj.get("state").isJsonNull()
                        ? obj.get("state").getAsString() : "unknown",
                attrs);
    }

    /**
     * Nulls become an empty string, booleans stay booleans, every number becomes a Double, and
     * nested arrays or objects are kept as their JSON text.
     */
    private static Object plainValue(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return "";
        }
        if (el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                return prim.getAsBoolean();
            }
            if (prim.isNumber()) {
                return prim.getAsDouble();
            }
            return prim.getAsString();
        }
        return el.toString();
    }


    private static URI toWebSocketUri(String baseUrl) {
        String trimmed = baseUrl.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("URL is empty");
        }
        if (trimmed.startsWith("https://")) {
            trimmed = "wss://" + trimmed.substring("https://".length());
        } else if (trimmed.startsWith("http://")) {
            trimmed = "ws://" + trimmed.substring("http://".length());
        } else if (!trimmed.startsWith("ws://") && !trimmed.startsWith("wss://")) {
            trimmed = "ws://" + trimmed;
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (!trimmed.endsWith("/api/websocket")) {
            trimmed = trimmed + "/api/websocket";
        }
        return URI.create(trimmed);
    }

    /**
     * Gives only host and optional port for display; any failure, including a URL that was never
     * set, yields the placeholder.
     */
    public String redactedHost() {
        try {
            URI uri = toWebSocketUri(url);
            return uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        } catch (Exception e) {
            return "(unknown host)";
        }
    }


    /**
     * The callback runs on whichever thread changes the status, which can be a socket or timer
     * thread.
     */
    private void setStatus(Status newStatus) {
        this.status = newStatus;
        onStatusChanged.accept(newStatus);
    }

    private void setError(String message) {
        ValdaLorMod.LOGGER.warn("HA connection error for player {}: {}", playerId, message);
        this.lastError = message;
        setStatus(Status.ERROR);
    }

    private void scheduleReconnect() {
        if (!wantsConnection) {
            return;
        }
        setStatus(Status.RECONNECTING);
        // Exponential backoff, capped by the configured maximum delay.
        int delaySeconds = Math.min(HaConfig.RECONNECT_MAX_DELAY_SECONDS.get(),
                (int) Math.pow(2, Math.min(6, reconnectAttempts)));
        reconnectAttempts++;
        // A connect or disconnect during the delay changes the generation, which cancels this
        // scheduled retry.
        int scheduledGeneration = generation.get();
        CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS).execute(() -> {
            if (wantsConnection && isCurrent(scheduledGeneration)) {
                doConnect();
            }
        });
    }


    /**
     * Each listener remembers the generation of its attempt and drops events once a newer attempt
     * or a disconnect has bumped the counter.
     */
    private class Listener implements WebSocket.Listener {

        private final int myGeneration;

        Listener(int myGeneration) {
            this.myGeneration = myGeneration;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if (!isCurrent(myGeneration)) {
                // Stale listeners still request the next message so the old socket keeps draining
                // until it is closed.
                ws.request(1);
                return null;
            }
            frameBuffer.append(data);
            // One more message is requested before parsing, so the next frame can be delivered
            // while this one is handled.
            ws.request(1);
            if (!last) {
                return null;
            }
            String message = frameBuffer.toString();
            frameBuffer.setLength(0);
            try {
                handleMessage(JsonParser.parseString(message).getAsJsonObject());
            } catch (Exception e) {
                ValdaLorMod.LOGGER.warn("Malformed message from Home Assistant: {}", e.toString());
            }
            return null;
        }

        @Override
        public void onOpen(WebSocket ws) {
            if (!isCurrent(myGeneration)) {
                return;
            }
            // Set before requesting the first message, so the socket field is ready when
            // auth_required arrives and the auth reply is sent on it.
            webSocket = ws;
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // Handled on the main-thread executor. A close after disconnect finds CLOSED and does
            // nothing, while any other close of the current attempt schedules a reconnect.
            mainThreadExecutor.execute(() -> {
                if (!isCurrent(myGeneration) || status == Status.CLOSED) {
                    return;
                }
                scheduleReconnect();
            });
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (!isCurrent(myGeneration)) {
                return;
            }
            // The exception's message is used, or its class name when it has none.
            setError(error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
            if (wantsConnection) {
                scheduleReconnect();
            }
        }
    }

    private void handleMessage(JsonObject msg) {
        String type = msg.has("type") && !msg.get("type").isJsonNull()
                ? msg.get("type").getAsString() : "";
        switch (type) {
            // Answers the server's challenge with the stored token through the same send chain as
            // commands.
            case "auth_required" -> {
                JsonObject auth = new JsonObject();
                auth.addProperty("type", "auth");
                auth.addProperty("access_token", token);
                send(webSocket, GSON.toJson(auth));
            }
            case "auth_ok" -> {
                // Completing key 0 resolves the handshake future that doConnect waits on.
                CompletableFuture<JsonObject> f = pendingResults.remove(0);
                if (f != null) {
                    f.complete(msg);
                }
            }
            case "auth_invalid" -> {
                String message = HaMsg.key("err.auth_invalid");
                setError(message);
                CompletableFuture<JsonObject> f = pendingResults.remove(0);
                if (f != null) {
                    f.completeExceptionally(new IllegalStateException(message));
                }
            }
            case "result" -> {
                if (!msg.has("id") || msg.get("id").isJsonNull()) {
                    return;
                }
                int id = msg.get("id").getAsInt();
                // Removing the entry means a duplicate reply with the same id is ignored.
                CompletableFuture<JsonObject> f = pendingResults.remove(id);
                if (f == null) {
                    return;
                }
                boolean success = msg.has("success") && !msg.get("success").isJsonNull()
                        && msg.get("success").getAsBoolean();
                if (success) {
                    // A successful reply without an object result completes with an empty object,
                    // so callers never receive null.
                    f.complete(msg.has("result") && msg.get("result").isJsonObject()
                            ? msg.getAsJsonObject("result") : new JsonObject());
                } else {
                    String errorMessage = "unknown error";
                    if (msg.has("error") && msg.get("error").isJsonObject()) {
                        JsonObject err = msg.getAsJsonObject("error");
                        errorMessage = err.has("message") && !err.get("message").isJsonNull()
                                ? err.get("message").getAsString() : errorMessage;
                    }
                    f.completeExceptionally(new HaCommandException(errorMessage));
                }
            }
            case "event" -> {
                if (!msg.has("id") || msg.get("id").isJsonNull()
                        || !msg.has("event") || !msg.get("event").isJsonObject()) {
                    return;
                }
                int id = msg.get("id").getAsInt();
                // Events are routed by the id of the subscribe command that asked for them; ids
                // from a retired attempt were cleared and are ignored here.
                Set<String> ids = subscriptionCommands.get(id);
                if (ids == null) {
                    return;
                }
                JsonObject event = msg.getAsJsonObject("event");
                HaEntity updated = parseEntity(event);
                // Only entities named in that subscription are cached and reported, even when the
                // server sends others.
                if (!ids.contains(updated.entityId())) {
                    return;
                }
                entityCache.put(updated.entityId(), updated);
                mainThreadExecutor.execute(() -> onStateChanged.accept(updated.entityId(), updated));
            }
            default -> { }
        }
    }
}
