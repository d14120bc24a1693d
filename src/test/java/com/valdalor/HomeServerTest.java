/*
 * These tests cover the Home Server block: its screen, linking a player to Home Assistant with a
 * URL and token, and how that link survives disconnects, Home Assistant outages, game restarts,
 * logouts and block removal. The checks read the server block's STATUS property, the text drawn on
 * the client, messages sent to players, the per-player credentials file in the run folder and the
 * HaConnectionManager registry. Extra players join and leave through the server's player list
 * without a client. All tests share the game and Home Assistant from InGame; restartHomeAssistant
 * swaps in a new Home Assistant on the same port, and restart() boots the game again on the same
 * save.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.HaServerBlock;
import com.valdalor.client.HaServerScreen;
import com.valdalor.network.HaConnection;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.registry.ModBlocks;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import homeassistant.HomeAssistantStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.UUID;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** J5–J12: the Home Server block, linking it to Home Assistant, and the life of that connection. */
class HomeServerTest extends InGame {
    /**
     * Prefix of every translation key on the Home Server screen.
     */
    private static final String S = "screen.valdalor.ha_server.";

    private static boolean shows(String text) {
        // This joins with spaces, unlike drawn(), so a text can match even across drawn fragments.
        return String.join(" ", mc().font.drawnText()).contains(text);
    }

    private static void awaitShown(String text) {
        await("the screen to show " + text, () -> shows(text));
    }

    private static HaServerBlock.Status status(BlockPos pos) {
        return call(() -> level().getBlockState(pos).getValue(HaServerBlock.STATUS));
    }

    private static void awaitStatus(BlockPos pos, HaServerBlock.Status wanted) {
        await("STATUS " + wanted, () -> level().getBlockState(pos).getValue(HaServerBlock.STATUS) == wanted);
    }

    private static Path credentials(UUID id) {
        // Each player's saved link is a JSON file named after their UUID, under the run folder's
        // config.
        return runDir.resolve("config/valdalor/players/" + id + ".json");
    }

    private static int entityCount() throws Exception {
        // Counts the "entity_id" keys in the entities file: two occurrences split the text into
        // three pieces, which gives 2. The connected status is expected to show this number.
        return Files.readString(Path.of("stubs/homeassistant/entities.json")).split("\"entity_id\"").length - 1;
    }

    private static HaConnection connection(UUID id) {
        // Throws if the player has no registered connection, so a missing link fails the test at
        // once.
        return HaConnectionManager.getConnection(id).orElseThrow();
    }

    private static ServerPlayer join(String name) {
        return call(() -> game.server().getPlayerList().placeNewPlayer(name));
    }

    private static void leave(ServerPlayer who) {
        game.run(() -> game.server().getPlayerList().remove(who));
    }

    /** Stops Home Assistant, runs whileDown, waits until a try of the player's connection has failed, then starts it on the same port. */
    private static void restartHomeAssistant(Runnable whileDown) throws Exception {
        // The same port is reused so the URL stored in the credentials still reaches the new
        // instance.
        int port = ha.port();
        ha.stop();
        whileDown.run();
        // This waits for at least one failed retry, so the reconnect after the restart follows a
        // real failure. player() is read after whileDown, so after a game restart it is the new
        // player.
        await("a retry to fail", () -> connection(player().getUUID()).lastError() != null);
        // This replaces the shared instance, so url() and report() use the new server afterwards.
        ha = HomeAssistantStandIn.start(port, TOKEN, Path.of("stubs/homeassistant/entities.json"));
    }

    @Test // J5
    void j5HomeServerOpensItsScreenForTheOwnerAndRefusesOthers() throws Exception {
        BlockPos pos = place(ModBlocks.HA_SERVER.get(), new BlockPos(0, 64, 40));
        use(pos);
        screen(HaServerScreen.class);
        awaitShown(t(S + "title"));
        // A fresh, unlinked block shows idle, and the check after this expects no reconnect
        // button.
        awaitShown(t(S + "status.idle"));
        assertTrue(widgets().stream().noneMatch(w -> w.getMessage().getString().equals(t(S + "reconnect"))));
        game.run(() -> mc().setScreen(null));
        // The link is made on a second Home Server three blocks east. The block at pos stays owned
        // by the player and is used below to test refusal.
        linkHomeServer(pos.offset(3, 0, 0));
        game.run(() -> mc().setScreen(null));
        use(pos.offset(3, 0, 0));
        screen(HaServerScreen.class);
        awaitShown(t(S + "status.connected", entityCount()));
        // button() asserts the button exists, so a linked server must offer both reconfigure and
        // reconnect.
        button(S + "reconfigure");
        button(S + "reconnect");
        game.run(() -> mc().setScreen(null));

        ServerPlayer alex = join("Alex");
        // Alex is not the owner, so the block must refuse him with a message rather than open a
        // screen.
        use(alex, pos, false);
        assertTrue(told(alex).contains(t("message.valdalor.not_owner")), told(alex).toString());
        leave(alex);
    }

    @Test // J6
    void j6ConnectLinksWithUrlAndTokenAndReportsMistakes() throws Exception {
        BlockPos pos = place(ModBlocks.HA_SERVER.get(), new BlockPos(10, 64, 40));
        use(pos);
        screen(HaServerScreen.class);
        // Box 0 is the URL and box 1 the token; only the token is filled, so the screen asks for
        // both.
        type(1, TOKEN);
        press(S + "connect");
        awaitShown(t(S + "need_both"));

        type(0, url());
        type(1, "wrong-token");
        press(S + "connect");
        awaitShown(t(S + "status.error", t("message.valdalor.err.auth_invalid")));
        // A rejected token leaves the block OFF.
        assertEquals(HaServerBlock.Status.OFF, status(pos));

        type(1, TOKEN);
        press(S + "connect");
        awaitShown(t(S + "status.connected", entityCount()));
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        String stored = Files.readString(credentials(player().getUUID()));
        assertTrue(stored.contains(url()), stored);
        // The token must not appear as plain text in the saved file, though the URL does.
        assertFalse(stored.contains(TOKEN), "token stored in plain text: " + stored);
        game.run(() -> mc().setScreen(null));
    }

    @Test // J7
    void j7TokenPageButtonAndPlainHttpWarning() {
        BlockPos pos = place(ModBlocks.HA_SERVER.get(), new BlockPos(20, 64, 40));
        use(pos);
        HaServerScreen screen = screen(HaServerScreen.class);
        assertFalse(button(S + "token_page").active, "token page without an address");
        // An address with no scheme is expected to draw the plain-HTTP warning.
        type(0, "ha.example.com:8123");
        awaitShown(t(S + "warn_http"));
        type(0, "http://homeassistant.local:8123/lovelace");
        awaitShown(t(S + "token_hint_line"));
        assertFalse(shows(t(S + "warn_http")));
        assertTrue(button(S + "token_page").active);
        press(S + "token_page");
        ConfirmLinkScreen confirm = screen(ConfirmLinkScreen.class);
        // The token page keeps the scheme, host and port and replaces the path: /lovelace becomes
        // /profile/security.
        assertEquals("http://homeassistant.local:8123/profile/security", confirm.getUrl());
        game.run(confirm::onClose);
        assertTrue(call(() -> mc().screen == screen), "cancel returns to the server screen");
        game.run(() -> mc().setScreen(null));
    }

    @Test // J8
    void j8ReconnectButtonRestoresTheLink() throws Exception {
        BlockPos pos = linkHomeServer(new BlockPos(30, 64, 40));
        game.run(() -> mc().setScreen(null));
        game.run(() -> connection(player().getUUID()).disconnect());
        // Dropping the link from the player's side turns the block OFF before the reconnect is
        // tested.
        awaitStatus(pos, HaServerBlock.Status.OFF);
        use(pos);
        screen(HaServerScreen.class);
        button(S + "reconfigure");
        press(S + "reconnect");
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        awaitShown(t(S + "status.connected", entityCount()));

        // With the credentials file gone, reconnect has nothing to load and must report no_saved.
        Files.delete(credentials(player().getUUID()));
        press(S + "reconnect");
        awaitShown(t(S + "status.error", t("message.valdalor.err.no_saved")));
        game.run(() -> mc().setScreen(null));
    }

    @Test // J9
    void j9StatusFollowsTheConnectionForNewAndLoadedBlocks() throws Exception {
        BlockPos pos = linkHomeServer(new BlockPos(40, 64, 40));
        game.run(() -> mc().setScreen(null));
        // The no-op runs while Home Assistant is down; the block should pass through RECONNECTING
        // and back to CONNECTED.
        restartHomeAssistant(() -> {});
        awaitStatus(pos, HaServerBlock.Status.RECONNECTING);
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        restart(); // now the block is one loaded from the save
        await("the login to reconnect", () -> connected(player().getUUID()));
        restartHomeAssistant(() -> {});
        awaitStatus(pos, HaServerBlock.Status.RECONNECTING);
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        game.command("/ha status");
        // The status line's last argument is an empty string.
        assertTrue(told(player()).contains(t("command.valdalor.status.line", t("command.valdalor.status.connected"), "127.0.0.1:" + ha.port(), "")),
                told(player()).toString());
    }

    @Test // J10
    void j10LoginReconnectsFromStoredCredentialsAndWelcomesOnce() throws Exception {
        String welcome = t("message.valdalor.welcome");
        // A player's first join gets the welcome; the second join, and any join after a restart,
        // must not.
        ServerPlayer steve = join("Steve");
        assertTrue(told(steve).contains(welcome), told(steve).toString());
        leave(steve);
        steve = join("Steve");
        assertFalse(told(steve).contains(welcome), "welcomed twice");
        leave(steve);

        BlockPos pos = linkHomeServer(new BlockPos(50, 64, 40));
        game.run(() -> mc().setScreen(null));
        restart();
        // After the restart, the link comes back from the stored credentials at login and not from
        // the screen.
        await("the login to reconnect", () -> connected(player().getUUID()));
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        assertFalse(told(player()).contains(welcome));
        use(pos);
        screen(HaServerScreen.class);
        awaitShown(t(S + "status.connected", entityCount()));
        game.run(() -> mc().setScreen(null));
        game.command("/ha status");
        assertTrue(told(player()).contains(t("command.valdalor.status.entities", entityCount())), told(player()).toString());
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), pos.offset(3, 0, 0));
        bind(light, "screen.valdalor.ha_bind", "light.hallway");
        steve = join("Steve");
        assertFalse(told(steve).contains(welcome), "welcomed again after a restart");
        leave(steve);

        // The game restarts while Home Assistant is down, so the login's first connection attempt
        // fails and a later retry must succeed.
        restartHomeAssistant(InGame::restart); // Home Assistant is down during the login and back after its first try
        awaitStatus(pos, HaServerBlock.Status.CONNECTED);
        use(pos);
        screen(HaServerScreen.class);
        awaitShown(t(S + "status.connected", entityCount()));
        game.run(() -> mc().setScreen(null));
        report("light.hallway", "on");
        // This shows the binding made before both restarts still receives pushed states.
        await("the light bound before the restart to follow Home Assistant", () -> level().getBlockState(light).getValue(BlockStateProperties.LIT));
    }

    @Test // J11
    void j11LogoutAndServerStopCloseConnections() {
        ServerPlayer ann = join("Ann");
        ServerPlayer bob = join("Bob");
        game.run(() -> {
            // Both links are configured on the server thread; the empty callbacks ignore the
            // result.
            HaConnectionManager.configure(ann, url(), TOKEN, r -> {});
            HaConnectionManager.configure(bob, url(), TOKEN, r -> {});
        });
        await("both connections", () -> connected(ann.getUUID()) && connected(bob.getUUID()));
        HaConnection annLink = connection(ann.getUUID());
        HaConnection bobLink = connection(bob.getUUID());
        leave(ann);
        // Leaving closes only Ann's link and removes it from the registry, while Bob stays
        // connected.
        assertEquals(HaConnection.Status.CLOSED, annLink.status());
        assertTrue(HaConnectionManager.getConnection(ann.getUUID()).isEmpty());
        assertEquals(HaConnection.Status.CONNECTED, bobLink.status());
        restart(); // Bob is still online when the server stops
        // Stopping the server closes links for players still online.
        assertEquals(HaConnection.Status.CLOSED, bobLink.status());
        assertTrue(HaConnectionManager.getConnection(bob.getUUID()).isEmpty());
    }

    @Test // J12
    void j12BreakingTheHomeServerUnlinks() {
        BlockPos pos = linkHomeServer(new BlockPos(60, 64, 40));
        game.run(() -> mc().setScreen(null));
        UUID id = player().getUUID();
        HaConnection link = connection(id);
        assertTrue(Files.exists(credentials(id)));
        // Breaking the block removes the link entirely: it closes the connection, unregisters it
        // and deletes the credentials, so the next login has nothing to restore.
        call(() -> player().gameMode.destroyBlock(pos));
        assertEquals(HaConnection.Status.CLOSED, link.status());
        assertTrue(HaConnectionManager.getConnection(id).isEmpty());
        assertFalse(Files.exists(credentials(id)), "credentials left behind");
        restart();
        assertTrue(HaConnectionManager.getConnection(player().getUUID()).isEmpty(), "reconnected at login");
    }

    @Test // J10/J16/J17 rest on it: a stored token that no longer decrypts, or a malformed file, counts as no stored link
    void aStoredTokenThatNoLongerDecryptsCountsAsNoLink() throws Exception {
        ServerPlayer cat = join("Cat");
        game.run(() -> HaConnectionManager.configure(cat, url(), TOKEN, r -> {}));
        await("Cat's link", () -> connected(cat.getUUID()));
        Path file = credentials(cat.getUUID());
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        byte[] sealed = Base64.getDecoder().decode(saved.get("encryptedToken").getAsString());
        // Flipping the last bit of the sealed token keeps the Base64 valid but breaks decryption.
        sealed[sealed.length - 1] ^= 1;
        // There are four damaged records: text that is not Base64, a short valid Base64 value, the
        // tampered token, and, for the empty string, the field removed.
        for (String broken : List.of("not base64!", "AAAA", Base64.getEncoder().encodeToString(sealed), "")) {
            // Each case starts from a copy of the intact record, so the damage does not
            // accumulate.
            JsonObject record = saved.deepCopy();
            if (broken.isEmpty()) record.remove("encryptedToken");
            else record.addProperty("encryptedToken", broken);
            Files.writeString(file, record.toString());
            assertFalse(call(() -> HaConnectionManager.hasSavedCredentials(cat)), broken);
            // reconnect answers through a callback, so the result is carried back from the game
            // thread in an AtomicReference and awaited.
            AtomicReference<HaConnectionManager.ConfigureResult> result = new AtomicReference<>();
            game.run(() -> HaConnectionManager.reconnect(cat, result::set));
            await("the reconnect to answer", () -> result.get() != null);
            assertEquals("message.valdalor.err.no_saved", result.get().error(), broken);
        }
    }
}
