/*
 * Drives a running game through the Home Server's access and invite features, the /ha commands,
 * reconnecting, the showcase and states pushed from Home Assistant. Each result is checked through
 * chat lines, screen text, the owner's access file or block states. Tests run in method-name order
 * and share one world, so whatever one test leaves behind is what the next one sees: the linked
 * Home Server, the owner's bound switch or the access mode. The helpers check what already exists
 * before they build it, and most checks wait with await because results arrive later from Home
 * Assistant or the screen.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.client.HaServerScreen;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlocks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

/** J13–J17, J19, J20: access and invites from the server screen and by command, /ha status, reconnect, showcase, pushed states. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AccessAndCommandsTest extends InGame {
    /**
     * Fixed positions shared by every test, so the helpers can find the Home Server and switch
     * that an earlier test left in the world.
     */
    private static final BlockPos SERVER = new BlockPos(0, 70, 0);
    private static final BlockPos SWITCH = new BlockPos(4, 70, 0);

    @Test // J13
    void j13AccessModeFromTheServerScreenLetsOthersUseTheOwnersBlocks() {
        // The second player starts refused because access is closed and nobody is invited, so the
        // not_owner message comes back.
        assertFalse(alexToggles(ownersSwitch()));
        openServerScreen();
        assertTrue(drawn().contains(t("screen.valdalor.ha_server.invited_none")));
        // The access button is labelled with the current mode, so pressing the closed one opens
        // access; the button lookup two lines on confirms that the label flipped.
        press("screen.valdalor.ha_server.access_closed");
        await("OPEN in the access file", () -> accessFile().contains("\"OPEN\""));
        button("screen.valdalor.ha_server.access_open");
        assertTrue(alexToggles(SWITCH));
        // Pressing the now open button closes access again, and the second player is refused once
        // more.
        press("screen.valdalor.ha_server.access_open");
        await("CLOSED in the access file", () -> accessFile().contains("\"CLOSED\""));
        assertFalse(alexToggles(SWITCH));
    }

    @Test // J14
    void j14InviteAndRemoveByNameFromTheServerScreen() {
        String alex = alex().getUUID().toString();
        ownersSwitch();
        openServerScreen();
        // Field 2 of the server screen takes a player name; an unknown name must show
        // err.no_player, resolved to text on the screen, and invite nobody.
        type(2, "Nobody");
        press("screen.valdalor.ha_server.invite");
        String unknown = HaMsg.resolve(HaMsg.key("err.no_player", "Nobody")).getString();
        await("err.no_player on the screen", () -> drawn().contains(unknown));
        type(2, "Alex");
        press("screen.valdalor.ha_server.invite");
        await("Alex on the invited line", () -> drawn().contains(t("screen.valdalor.ha_server.invited", "Alex")));
        // The invite is stored as the player's UUID in the owner's access file, and removing the
        // player takes it out again.
        assertTrue(accessFile().contains(alex));
        assertTrue(alexToggles(SWITCH));
        type(2, "Alex");
        press("screen.valdalor.ha_server.remove_player");
        await("no invited players", () -> drawn().contains(t("screen.valdalor.ha_server.invited_none")));
        assertFalse(accessFile().contains(alex));
        assertFalse(alexToggles(SWITCH));
    }

    @Test // J15
    void j15AccessAndInviteCommands() {
        String alex = alex().getUUID().toString();
        assertEquals(List.of(t("command.valdalor.access.open")), say("/ha access open"));
        assertTrue(accessFile().contains("\"OPEN\""));
        assertEquals(List.of(t("command.valdalor.invite.added", "Alex")), say("/ha invite Alex"));
        // With access open and the second player invited, /ha invited replies with the mode line
        // and then a line holding that UUID.
        assertEquals(List.of(t("command.valdalor.invited.open"), t("command.valdalor.invited.list", alex)), say("/ha invited"));
        assertTrue(accessFile().contains(alex));
        // Inviting the console player's own name, Dev, is refused with invite.self.
        assertEquals(List.of(t("command.valdalor.invite.self")), say("/ha invite Dev"));
        assertEquals(List.of(t("command.valdalor.invite.removed", "Alex")), say("/ha uninvite Alex"));
        assertEquals(List.of(t("command.valdalor.access.closed")), say("/ha access closed"));
        assertEquals(List.of(t("command.valdalor.invited.closed"), t("command.valdalor.invited.none")), say("/ha invited"));
        // With a null player the command comes from the server console itself, which /ha access
        // refuses as player_only, and the file stays CLOSED.
        assertEquals(List.of(t("command.valdalor.player_only")), commandAs(null, "/ha access open"));
        assertTrue(accessFile().contains("\"CLOSED\""));
    }

    @Test // J15: stopping one world and loading another (single player) leaves the first world's access behind
    void j15AccessStaysWithItsWorld() throws Exception {
        // The saved link must exist before the world stops, so that it can reconnect when the
        // first world boots again.
        linked();
        say("/ha access open");
        Path first = runDir;
        // A fresh world in its own temporary directory must start with closed access, which shows
        // that the setting belongs to the world directory.
        game.stop();
        game = Launcher.boot(Files.createTempDirectory("valdalor-other"), "Dev");
        List<String> other = say("/ha invited");
        game.stop();
        game = Launcher.boot(first, "Dev");
        // These checks run only after the first world is running again, so a failing check still
        // leaves game on that world for later tests.
        assertEquals(List.of(t("command.valdalor.invited.closed"), t("command.valdalor.invited.none")), other);
        assertEquals(List.of(t("command.valdalor.invited.open"), t("command.valdalor.invited.none")), say("/ha invited"));
        // Closing access restores the default for later tests; the wait then lets the saved link
        // reconnect after the reboot.
        say("/ha access closed");
        await("the saved link to connect", () -> connected(player().getUUID()));
    }

    @Test // J16
    void j16StatusShowsTheConnectionOrHowToMakeOne() {
        ownersSwitch();
        // The owner sees the connection to the local Home Assistant port, the entity count and one
        // block; the second player has no connection and is told to place a Home Server.
        assertEquals(List.of(t("command.valdalor.status.line", t("command.valdalor.status.connected"), "127.0.0.1:" + ha.port(), ""),
                t("command.valdalor.status.entities", 18), t("command.valdalor.status.blocks", 1)), say("/ha status"));
        assertEquals(List.of(t("command.valdalor.status.not_connected"), t("command.valdalor.status.place_server")),
                commandAs(alex(), "/ha status"));
    }

    @Test // J17
    void j17ReconnectUsesTheSavedLink() {
        linked();
        // Messages are counted first, so the wait only looks at lines sent after the reconnect
        // started.
        int seen = player().received.size();
        assertEquals(t("command.valdalor.reconnect.start"), say("/ha reconnect").get(0));
        await("reconnect.ok", () -> told(player()).subList(seen, player().received.size()).contains(t("command.valdalor.reconnect.ok", 18)));
        assertEquals(List.of(t("command.valdalor.reconnect.no_link")), commandAs(alex(), "/ha reconnect"));
    }

    @Test // J19
    void j19ShowcasePlacesEightyFormsForOperatorsOnly() {
        ServerPlayer alex = alex();
        // Run as the second player, the command must neither report a build nor place anything
        // four blocks away from them.
        assertFalse(commandAs(alex, "/ha showcase").contains(t("command.valdalor.showcase.built", 80)));
        assertTrue(call(() -> level().getBlockState(alex.blockPosition().offset(4, 0, 4)).isAir()));
        // Moves the owner to empty ground so the grid does not overlap blocks from earlier tests;
        // its origin at 203 is three blocks past the player's block at 200.
        game.run(() -> player().setPos(200.5, 70, 200.5));
        List<String> lines = say("/ha showcase");
        // The reply is one summary line plus one line per row, so 1 + 20 = 21 lines.
        assertEquals(21, lines.size());
        assertEquals(t("command.valdalor.showcase.built", 80), lines.get(0));
        assertEquals("1. Home Server", lines.get(1));
        assertEquals("20. Camera (stand)", lines.get(20));
        BlockPos origin = new BlockPos(203, 70, 203);
        long ours = call(() -> {
            long n = 0;
            // Each of the 20 rows holds 4 blocks set three apart and offset by one. Row 0, column
            // 0 is origin plus (1, 0, 1), which is (204, 70, 204), where the Home Server stands;
            // row 19, column 3 is (213, 70, 261).
            for (int r = 0; r < 20; r++) for (int c = 0; c < 4; c++) {
                var block = level().getBlockState(origin.offset(3 * c + 1, 0, 3 * r + 1)).getBlock();
                if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("valdalor")) n++;
            }
            return n;
        });
        assertEquals(80, ours);
        // The showcase blocks belong to the player who ran the command.
        assertTrue(call(() -> ((HaServerBlockEntity) level().getBlockEntity(origin.offset(1, 0, 1))).isOwnedBy(player())));
    }

    @Test // J20
    void j20PushedStatesReachEverySubscribedBlockAlsoAfterARestart() throws Exception {
        linked();
        // Two different kinds of block are bound to the same entity, so both must follow one
        // pushed state.
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(-4, 70, 0));
        bind(light, "screen.valdalor.ha_bind", "light.hallway");
        BlockPos sensor = place(ModBlocks.HA_SENSOR.get(), new BlockPos(-8, 70, 0));
        bind(sensor, "screen.valdalor.ha_sensor", "light.hallway");
        report("light.hallway", "on");
        await("both blocks on", () -> level().getBlockState(light).getValue(BlockStateProperties.LIT)
                && level().getBlockState(sensor).getValue(BlockStateProperties.POWER) == 15);
        // The off report may race the new subscription made at login, so only reaching the off
        // state is required here.
        restart();
        report("light.hallway", "off");
        await("both blocks off after the restart", () -> !level().getBlockState(light).getValue(BlockStateProperties.LIT)
                && level().getBlockState(sensor).getValue(BlockStateProperties.POWER) == 0);
        report("light.hallway", "on"); // now surely after the login's subscription: a pushed event
        await("both blocks on again", () -> level().getBlockState(light).getValue(BlockStateProperties.LIT)
                && level().getBlockState(sensor).getValue(BlockStateProperties.POWER) == 15);
    }

    /** The owner's Home Server at SERVER, linked once for the class. */
    private static void linked() {
        // The Home Server block at SERVER marks the class as linked, because the world carries
        // over between tests.
        if (!call(() -> level().getBlockState(SERVER).is(ModBlocks.HA_SERVER.get()))) linkHomeServer(SERVER);
    }

    /** The owner's light switch at SWITCH, bound to switch.coffee_machine. */
    private static BlockPos ownersSwitch() {
        linked();
        // The switch is placed and bound only once, and later tests reuse it.
        if (!call(() -> level().getBlockState(SWITCH).is(ModBlocks.HA_LIGHT_SWITCH.get()))) {
            place(ModBlocks.HA_LIGHT_SWITCH.get(), SWITCH);
            bind(SWITCH, "screen.valdalor.ha_bind", "switch.coffee_machine");
        }
        return SWITCH;
    }

    private static ServerPlayer alex() {
        return call(() -> {
            ServerPlayer online = game.server().getPlayerList().getPlayerByName("Alex");
            // Reuses the second player if they are already online, so repeated calls do not add
            // another copy.
            return online != null ? online : game.server().getPlayerList().placeNewPlayer("Alex");
        });
    }

    /** Alex right-clicks the owner's switch: true when it toggled the switch in Home Assistant, false when refused. */
    private static boolean alexToggles(BlockPos pos) {
        ServerPlayer alex = alex();
        String before = state("switch.coffee_machine");
        int seen = alex.received.size();
        use(alex, pos, false);
        // Only messages sent after the click count. A refusal returns false at once, while success
        // must show up as a changed state of switch.coffee_machine.
        if (told(alex).subList(seen, alex.received.size()).contains(t("message.valdalor.not_owner"))) return false;
        await("Alex's click to toggle the switch", () -> !state("switch.coffee_machine").equals(before));
        return true;
    }

    private static void openServerScreen() {
        game.run(() -> {
            mc().setScreen(null);
            // Closes any open screen and stands the player a block and a half north of the server,
            // within reach, so the click opens the server screen.
            player().setPos(SERVER.getX() + 0.5, SERVER.getY(), SERVER.getZ() - 1.5);
        });
        use(SERVER);
        screen(HaServerScreen.class);
    }

    private static String accessFile() {
        // Returns empty text when the file is absent or unreadable, so contains checks come out
        // false instead of throwing.
        Path file = runDir.resolve("config/valdalor/players/" + player().getUUID() + "_access.json");
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The owner's command at the console; returns what the owner was told while it ran. */
    private static List<String> say(String line) {
        int seen = player().received.size();
        game.command(line);
        // The copy keeps later messages out of the returned list, since the sublist is a view of a
        // list that keeps growing.
        return List.copyOf(told(player()).subList(seen, player().received.size()));
    }

    /** A command from another source: a player other than the console's, or the server console itself (null). */
    private static List<String> commandAs(@Nullable ServerPlayer who, String line) {
        List<String> said = new ArrayList<>();
        // Builds a fresh dispatcher with the mod's commands registered through the event, so a
        // command can run against a source that records its replies.
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        // Overriding sendSuccess and sendFailure collects both accepted and refused replies as
        // plain text, in the order they were sent.
        call(() -> commands.performPrefixedCommand(new CommandSourceStack(game.server(), who, level()) {
            @Override
            public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
                said.add(message.get().getString());
            }

            @Override
            public void sendFailure(Component message) {
                said.add(message.getString());
            }
        }, line));
        return said;
    }
}
