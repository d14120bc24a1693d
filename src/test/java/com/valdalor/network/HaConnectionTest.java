package com.valdalor.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.HaConfig;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import homeassistant.HomeAssistantStandIn;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J6, J20, J51 rules of the mod's own HaConnection, against the Home Assistant stand-in (no game). */
class HaConnectionTest {
    private static final String TOKEN = "test-token";
    private static HomeAssistantStandIn ha;
    private final List<HaConnection> opened = new ArrayList<>();

    @BeforeAll
    static void startHa() throws Exception {
        ha = HomeAssistantStandIn.start(0, TOKEN, Path.of("stubs/homeassistant/entities.json"));
    }

    @AfterAll
    static void stopHa() {
        ha.stop();
    }

    @AfterEach
    void disconnectAll() {
        opened.forEach(HaConnection::disconnect);
    }

    private static String url() {
        return "http://127.0.0.1:" + ha.port();
    }

    private HaConnection connection() {
        HaConnection connection = new HaConnection(UUID.randomUUID(), Runnable::run);
        opened.add(connection);
        return connection;
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    /** The translation key (with its args) the failed future carries. */
    private static String failure(CompletableFuture<?> future) {
        return assertThrows(ExecutionException.class, () -> await(future)).getCause().getMessage();
    }

    // J6: the token decides: auth_ok connects, a wrong token is refused with err.auth_invalid.
    @Test
    void j6AuthOkConnectsAndAWrongTokenGetsAuthInvalid() throws Exception {
        HaConnection good = connection();
        await(good.connect(url(), TOKEN));
        assertEquals(HaConnection.Status.CONNECTED, good.status());
        assertEquals(ha.entity("light.hallway").get("state").getAsString(),
                await(good.listEntities()).stream().filter(e -> e.entityId().equals("light.hallway")).findFirst().orElseThrow().state());

        HaConnection bad = connection();
        assertEquals(HaMsg.key("err.auth_invalid"), failure(bad.connect(url(), "wrong-token")));
        assertEquals(HaMsg.key("err.auth_invalid"), bad.lastError());
    }

    // J6: a port nobody listens on is err.unreachable naming host and port.
    @Test
    void j6AnUnreachablePortIsReportedWithItsAddress() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals(HaMsg.key("err.unreachable", "127.0.0.1:" + port), failure(connection().connect("127.0.0.1:" + port, TOKEN)));
    }

    // J4/J6: with allowedHostSuffixes set, only hosts ending with a suffix after a dot are tried; others get
    // err.host_not_allowed, and a refused connection fetches no camera picture with the token.
    @Test
    void j6AHostOutsideTheAllowedSuffixesIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("valdalor-config");
        Files.writeString(dir.resolve("suffixes.toml"), "[network]\nallowedHostSuffixes = [\"0.0.1\"]\n");
        try {
            HaConfig.SPEC.load(dir.resolve("suffixes.toml"));
            HaConnection refused = connection();
            assertEquals(HaMsg.key("err.host_not_allowed"), failure(refused.connect("http://localhost:" + ha.port(), TOKEN)));
            assertThrows(ExecutionException.class, () -> await(refused.fetchCameraImage("camera.front_door")));
            assertEquals(HaMsg.key("err.host_not_allowed"), failure(connection().connect("http://127.10.0.1:" + ha.port(), TOKEN)));
            await(connection().connect(url(), TOKEN));
        } finally {
            HaConfig.SPEC.load(dir.resolve("defaults.toml"));
        }
    }

    // J20: a state change in Home Assistant reaches setOnStateChanged for subscribed entities only.
    @Test
    void j20PushedChangesReachOnlySubscribedEntities() throws Exception {
        HaConnection connection = connection();
        List<HaEntity> seen = new CopyOnWriteArrayList<>();
        CompletableFuture<HaEntity> turnedOn = new CompletableFuture<>();
        connection.setOnStateChanged((id, entity) -> {
            seen.add(entity);
            if (entity.state().equals("on")) turnedOn.complete(entity);
        });
        await(connection.connect(url(), TOKEN));
        await(connection.subscribeEntities(Set.of("light.hallway")));
        setState("switch.coffee_machine", "on");
        setState("light.hallway", "on");
        await(turnedOn);
        assertEquals(List.of("light.hallway:off", "light.hallway:on"), seen.stream().map(e -> e.entityId() + ":" + e.state()).toList());
    }

    // J51: history slots without a recorded value come back as NaN, recorded ones as their number.
    @Test
    void j51HistoryGapsAreNaN() throws Exception {
        HaConnection connection = connection();
        await(connection.connect(url(), TOKEN));
        float[] values = await(connection.fetchHistory("sensor.power_usage", 1.0, 4));
        assertArrayEquals(new float[] {Float.NaN, Float.NaN, Float.NaN, 350f}, values);
    }

    private static void setState(String entityId, String state) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url() + "/api/states/" + entityId))
                .header("Authorization", "Bearer " + TOKEN).POST(HttpRequest.BodyPublishers.ofString("{\"state\":\"" + state + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(response.statusCode() == 200, response.body());
    }

    // Every job that talks to Home Assistant: commands sent at once from several threads each go out and are answered.
    @Test
    void commandsSentAtOnceAreAllAnswered() throws Exception {
        HaConnection link = connection();
        await(link.connect(url(), TOKEN));
        List<CompletableFuture<Void>> sent = IntStream.range(0, 40).parallel()
                .mapToObj(i -> link.subscribeEntities(Set.of("light.hallway"))).toList();
        for (CompletableFuture<Void> each : sent) await(each);
    }

    // Every device job's service calls: a connection takes a burst of twice serviceCallsPerSecond (10), then refuses.
    @Test
    void serviceCallsBeyondTheBurstAreRefused() throws Exception {
        HaConnection link = connection();
        await(link.connect(url(), TOKEN));
        List<CompletableFuture<Void>> calls = new ArrayList<>();
        for (int i = 0; i < 30; i++) calls.add(link.callService("script", "turn_on", "script.good_night", Map.of()));
        long refused = calls.stream().filter(CompletableFuture::isCompletedExceptionally).count();
        assertTrue(refused >= 5 && refused <= 10, refused + " of 30 refused");
        assertTrue(calls.subList(0, 20).stream().noneMatch(CompletableFuture::isCompletedExceptionally), "the burst was refused");
        for (CompletableFuture<Void> call : calls.subList(0, 20)) await(call);
    }
}
