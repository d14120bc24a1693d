/*
 * Drives the sensor screen block from the player's side: it places screens, opens and clicks the
 * bind and settings screens or sends packets directly, then waits until the server block entity,
 * the client block entity, the font's last drawn text and colours, camera textures and chat all
 * show the expected result. A one-time setup reports two sensors of its own and links the home
 * server before any test runs. The private helpers wrap the repeated click sequences (bind,
 * reopen, add from browse) and the lookups on the server level, the client level and the rendered
 * frame. Each test places its screens at its own coordinates, so no test's blocks touch another's.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.HaSensorScreenBlock;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.client.HaScreenImages;
import com.valdalor.client.HaSensorScreenBindScreen;
import com.valdalor.client.HaSensorScreenSettingsScreen;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.ModifyScreenEntitiesPacket;
import com.valdalor.network.packet.SetSensorScreenSettingsPacket;
import com.valdalor.registry.ModBlocks;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J47–J53: the sensor screen — joining, binding, extra entities, settings, what it draws, camera pictures, chat readout. */
class SensorScreenTest extends InGame {
    /**
     * P prefixes every translation key of the screen, and S prefixes the settings screen's keys,
     * so S + "on" becomes P + "settings.on".
     */
    private static final String P = "screen.valdalor.ha_sensor_screen.", S = P + "settings.";
    /**
     * Only J50 and J51 use these ids. Setup reports them with a friendly name and a unit, so the
     * tests can check the drawn name and the "W" unit.
     */
    private static final String HUMIDITY = "sensor.j50_humidity", LOAD = "sensor.j51_load";

    @BeforeAll
    static void link() throws Exception {
        // Two sensors of their own, reported before linking so the entity list has them.
        report(HUMIDITY, "40", "{\"friendly_name\":\"J50 Humidity\",\"unit_of_measurement\":\"%\"}");
        report(LOAD, "18", "{\"friendly_name\":\"J51 Load\",\"unit_of_measurement\":\"W\"}");
        linkHomeServer(new BlockPos(0, 64, 0));
    }

    @Test // J47
    void j47TouchingScreensJoinIntoOnePanelAndPartWhenOneIsBroken() {
        // b is one block east of a and c is one block above it, an L of three screens. b and c
        // touch only at a diagonal.
        BlockPos a = new BlockPos(0, 70, 10), b = a.relative(Direction.EAST), c = a.above();
        List.of(a, b, c).forEach(SensorScreenTest::placeOnWall);
        // Each join is checked from both sides: a's left against b's right, and a's up against c's
        // down.
        assertTrue(call(() -> joined(a, HaSensorScreenBlock.JOIN_LEFT) && joined(b, HaSensorScreenBlock.JOIN_RIGHT)
                && joined(a, HaSensorScreenBlock.JOIN_UP) && joined(c, HaSensorScreenBlock.JOIN_DOWN)));
        // c's left neighbour is the empty spot above b, so c stays unjoined there even though b
        // touches it diagonally.
        assertFalse(call(() -> joined(c, HaSensorScreenBlock.JOIN_LEFT)));
        // Only a, the corner screen, is bound; the check below expects the whole group to draw the
        // name once.
        bindScreen(a, "binary_sensor.front_door");
        // a draws one panel over b (on its left seen from the front: right offset -1) and c (one up); b and c draw nothing.
        await("one panel across the group", () -> client(b).span.absorbed && client(c).span.absorbed
                && client(a).span.minRight == -1 && client(a).span.maxUp == 1
                && mc().font.drawnText().stream().filter("Front Door"::equals).count() == 1);
        // Breaking b should clear a's left join and shrink a's span back to zero width, while a
        // and c stay joined vertically.
        assertTrue(call(() -> player().gameMode.destroyBlock(b)));
        await("the screens to part", () -> !joined(a, HaSensorScreenBlock.JOIN_LEFT) && client(a).span.minRight == 0);
        assertTrue(call(() -> joined(a, HaSensorScreenBlock.JOIN_UP)));
    }

    @Test // J48
    void j48ScreenBindsItsMainEntityTypedOrBrowsed() {
        BlockPos pos = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 20));
        use(pos);
        screen(HaSensorScreenBindScreen.class);
        // An id that is not exposed is refused. The error shows in the bind screen's status line
        // and the screen stays open for a second try.
        type(0, "sensor.nowhere");
        press(P + "bind");
        shows(t(P + "status.error", Component.translatable("message.valdalor.err.not_exposed", "sensor.nowhere")));
        type(0, "sensor.outdoor_temperature");
        press(P + "bind");
        await("the bind screen to close", () -> mc().screen == null);
        // This checks the client copy; the browse case below checks the server copy.
        await("the screen to show its entity", () -> "sensor.outdoor_temperature".equals(client(pos).getBoundEntityId()));

        // A bound screen needs a sneak-right-click to reach the bind screen again. A plain
        // right-click prints the value instead (J53).
        reopen(pos);
        press(P + "browse");
        // The browse list filters on the typed text, and a Bind button appears only once a match
        // is listed.
        type(0, "power_usage");
        await("the browse list", () -> hasButton(P + "bind"));
        press(P + "bind");
        await("the bind screen to close", () -> mc().screen == null);
        assertEquals("sensor.power_usage", call(() -> server(pos).getBoundEntityId()));
        shows("350 W");
    }

    @Test // J49
    void j49UpToFiveExtrasStackAndTheLastComesOffWithTheCheckedErrors() {
        BlockPos pos = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 30));
        // Adding before anything is bound, as a stale bind screen would ask.
        game.run(() -> PacketDistributor.sendToServer(new ModifyScreenEntitiesPacket(pos, true, "sensor.power_usage")));
        // The packet bypasses the bind screen, so the server's refusal is expected as a chat
        // message.
        told("message.valdalor.err.bind_main_first");
        bindScreen(pos, "sensor.outdoor_temperature");
        // The third argument is how many extras are already on the screen; it appears in the Add
        // button's label as n/5.
        addFromBrowse(pos, "sensor.power_usage", 0);
        // Adding a duplicate is refused, but addFromBrowse still waits for a fresh bind screen, so
        // this test expects the screen to reopen even after a refusal.
        addFromBrowse(pos, "sensor.power_usage", 1);
        told("message.valdalor.err.already_on_screen", "sensor.power_usage");
        // A camera cannot be an extra; the count stays at 1.
        addFromBrowse(pos, "camera.front_door", 1);
        told("message.valdalor.err.camera_alone");
        List<String> extras = List.of("sensor.power_usage", "light.hallway", "switch.coffee_machine", "fan.bedroom", "input_boolean.guest_mode");
        // Index 0 is already on the screen, so the loop adds indices 1 to 4, passing the current
        // count i, and ends with five extras.
        for (int i = 1; i < 5; i++) addFromBrowse(pos, extras.get(i), i);
        // The server keeps the extras in the order they were added.
        assertEquals(extras, call(() -> server(pos).getExtraEntityIds()));
        // At five extras the Add button, labelled 5/5, is disabled.
        assertFalse(button(P + "add_entity", 5, 5).active);
        // A direct packet skips the disabled button; the refusal is checked with 6 as its
        // argument.
        game.run(() -> PacketDistributor.sendToServer(new ModifyScreenEntitiesPacket(pos, true, "fan.bedroom_two")));
        told("message.valdalor.err.screen_full", 6);
        // The current screen is kept so the wait below only accepts a new instance.
        Screen open = mc().screen;
        // Remove takes off the last extra, leaving the first four.
        press(P + "remove_entity");
        await("the bind screen to reopen", () -> mc().screen != open && mc().screen instanceof HaSensorScreenBindScreen);
        assertEquals(extras.subList(0, 4), call(() -> server(pos).getExtraEntityIds()));
        game.run(() -> mc().setScreen(null));
    }

    @Test // J50
    void j50SettingsScreenChangesWhatTheScreenShowsAndSurvivesARestart() {
        BlockPos pos = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 40));
        bindScreen(pos, HUMIDITY);
        reopen(pos);
        press(P + "settings_button");
        screen(HaSensorScreenSettingsScreen.class);
        // Each press names a button by the value it shows before the click, so show_name "on"
        // turns the name off.
        press(S + "show_name", Component.translatable(S + "on"));
        press(S + "show_unit", Component.translatable(S + "on"));
        press("+");
        press(S + "text_color", Component.translatable(S + "color.white"));
        press(S + "align", Component.translatable(S + "align.center"));
        press(S + "frame", Component.translatable(S + "off"));
        press(S + "show_graph", Component.translatable(S + "off"));
        press(S + "graph_style", Component.translatable(S + "style.line"));
        press(S + "graph_range", Component.translatable(S + "range.1h"));
        press(S + "graph_color", Component.translatable(S + "color.cyan"));
        press(S + "alert", Component.translatable(S + "alert.off"));
        // The settings screen's first text field takes the alert value, which becomes the final
        // 45f in the expected settings.
        type(0, "45");
        // Done goes back to the bind screen, not straight to the world.
        press(S + "done");
        screen(HaSensorScreenBindScreen.class);
        game.run(() -> mc().setScreen(null));
        // The server copy must equal this value exactly, so every field changed above has to
        // arrive.
        ScreenSettings expected = new ScreenSettings(false, 125, 100, false, 1, 1, true, true, 1, 2, 2, 1, 45f);
        await("the settings to reach the screen", () -> expected.equals(server(pos).getSettings()));
        // The name is hidden, so the value without its unit takes the first line, in cyan.
        await("40 in cyan", () -> Integer.valueOf(0xFF22D3EE).equals(colorOf("40")));

        // The restart shows that the settings are saved with the block.
        restart();
        assertEquals(expected, call(() -> server(pos).getSettings()));
        await("40 in cyan after the restart", () -> Integer.valueOf(0xFF22D3EE).equals(colorOf("40")));
        // The login reconnect does not list entities; list them again for the next binds.
        game.command("/ha reconnect");
        await("the entities listed again", () -> HaConnectionManager.getConnection(player().getUUID())
                .filter(c -> c.entityCache().containsKey(LOAD)).isPresent());
    }

    @Test // J51
    void j51RendererDrawsTheValueTheHistoryGraphTheAlertColourAndRows() throws Exception {
        BlockPos pos = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 50));
        bindScreen(pos, LOAD);
        // With default settings the value and its unit are drawn in white.
        await("18 W in white", () -> Integer.valueOf(0xFFF4F7FF).equals(colorOf("18 W")));
        // Graph on, over 15 minutes: the range change clears the points, so the graph's points come from get_history.
        ScreenSettings settings = ScreenSettings.DEFAULT.withShowGraph(true).withGraphRange(0)
                .withAlertMode(ScreenSettings.ALERT_ABOVE).withAlertValue(20);
        game.run(() -> PacketDistributor.sendToServer(new SetSensorScreenSettingsPacket(pos, settings)));
        await("the graph's points from valdalor/get_history", () -> client(pos).getSettings().showGraph()
                && client(pos).primary().count() > 0);
        // The drawn text must include 18.9, which the current state 18 alone would not give.
        shows("18.9");
        report(LOAD, "25", "{\"friendly_name\":\"J51 Load\",\"unit_of_measurement\":\"W\"}");
        await("25 W in the alert colour", () -> Integer.valueOf(0xFFEF4444).equals(colorOf("25 W")));

        // One extra adds a row with its friendly name beside the main name and value.
        game.run(() -> PacketDistributor.sendToServer(new ModifyScreenEntitiesPacket(pos, true, "binary_sensor.hallway_motion")));
        await("a row for the extra", () -> mc().font.drawnText().containsAll(List.of("J51 Load", "25 W", "Hallway Motion")));
        game.run(() -> mc().setScreen(null));
    }

    @Test // J52
    void j52CameraScreenShowsThePictureRefreshedWhileAPlayerIsNear() {
        BlockPos far = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 160));
        bindScreen(far, "camera.front_door");
        BlockPos near = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 60));
        bindScreen(near, "camera.front_door");
        await("both pictures", () -> HaScreenImages.get(near) != null && HaScreenImages.get(far) != null);
        // The near picture is 160 × 120.
        assertEquals(List.of(160, 120), call(() -> List.of(HaScreenImages.get(near).width, HaScreenImages.get(near).height)));
        await("the picture instead of the loading text", () -> !mc().font.drawnText().contains("Loading camera..."));
        // Blank a pixel of each texture: the near screen's comes back at each refresh (every 3 s), the far one's
        // (100 blocks away) stays blank.
        long[] refreshedAt = new long[2];
        // Each round blanks pixel (0, 0) of both textures, waits for the near one to come back,
        // and records the game time.
        for (int i = 0; i < 2; i++) {
            game.run(() -> List.of(near, far).forEach(p -> pixels(p).setPixelRGBA(0, 0, 0)));
            await("the near picture to refresh", () -> pixels(near).getPixelRGBA(0, 0) != 0);
            refreshedAt[i] = call(() -> level().getGameTime());
        }
        // Two refreshes must be at least 40 ticks apart. With refreshes every 3 s (60 ticks), this
        // leaves room for timing slack.
        assertTrue(refreshedAt[1] - refreshedAt[0] >= 40, "refreshed again after " + (refreshedAt[1] - refreshedAt[0]) + " ticks");
        // After both rounds the far texture's pixel is still 0.
        assertEquals(0, call(() -> pixels(far).getPixelRGBA(0, 0)));
    }

    @Test // J53
    void j53RightClickOnABoundScreenPrintsItsValueInChat() {
        BlockPos pos = place(ModBlocks.HA_SENSOR_SCREEN.get(), new BlockPos(0, 64, 70));
        bindScreen(pos, "sensor.weather_condition");
        // A plain right-click on a bound screen prints its value instead of opening the bind
        // screen.
        use(pos);
        await("the value in chat", () -> told(player()).contains("Weather: sunny"));
    }

    /** A wall screen facing north, placed by clicking the north face of a stone block behind it. */
    private static void placeOnWall(BlockPos pos) {
        // The stone goes one block south of pos, so its north face is where the screen attaches.
        BlockPos wall = pos.relative(Direction.SOUTH);
        assertTrue(call(() -> {
            level().setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // The player stands 1.5 blocks north of pos, in front of the wall and facing it.
            player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
            ItemStack stack = new ItemStack(ModBlocks.HA_SENSOR_SCREEN.get());
            player().setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The hit lies half a block north of the stone's centre, which is on its north face.
            // consumesAction being true means the screen was placed.
            return player().gameMode.useItemOn(player(), level(), stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(wall).add(0, 0, -0.5), Direction.NORTH, wall, false));
        }).consumesAction());
    }

    /** Binds an unbound screen: right-click, type the entity id, Bind. */
    private static void bindScreen(BlockPos pos, String entityId) {
        // Only an unbound screen opens the bind screen on a plain right-click.
        use(pos);
        screen(HaSensorScreenBindScreen.class);
        type(0, entityId);
        press(P + "bind");
        await("the bind screen to close", () -> mc().screen == null);
    }

    /** Sneak-right-click: the bind screen of a bound screen opens again. */
    private static void reopen(BlockPos pos) {
        // The screen before the click is kept so a screen already open counts only if it is
        // replaced.
        Screen before = mc().screen;
        // The final true makes it a sneak-right-click.
        use(player(), pos, true);
        await("the bind screen", () -> mc().screen instanceof HaSensorScreenBindScreen && mc().screen != before);
    }

    /** Add entity (n/5), search the id, Add: the bind screen reopens from the server's answer. */
    private static void addFromBrowse(BlockPos pos, String entityId, int extras) {
        reopen(pos);
        Screen open = mc().screen;
        // The Add button's label carries the current count of extras out of 5.
        press(P + "add_entity", extras, 5);
        type(0, entityId);
        // The Add button appears only once the search lists a match.
        await("the browse list", () -> hasButton(P + "add"));
        press(P + "add");
        await("the bind screen to reopen", () -> mc().screen != open && mc().screen instanceof HaSensorScreenBindScreen);
    }

    private static boolean hasButton(String key) {
        // Buttons are matched by their rendered label against the translated key.
        return mc().screen.children().stream().anyMatch(w -> w instanceof Button b
                && b.getMessage().getString().equals(t(key)));
    }

    private static boolean joined(BlockPos pos, BooleanProperty side) {
        // getValue throws if the block at pos has no such property, so pos must hold a screen.
        return level().getBlockState(pos).getValue(side);
    }

    private static HaSensorScreenBlockEntity server(BlockPos pos) {
        // This reads the server level; the cast assumes a sensor screen block entity is there.
        return (HaSensorScreenBlockEntity) level().getBlockEntity(pos);
    }

    private static HaSensorScreenBlockEntity client(BlockPos pos) {
        // This is the client world's copy of the same block entity, updated separately from the
        // server's.
        return (HaSensorScreenBlockEntity) mc().level.getBlockEntity(pos);
    }

    private static NativeImage pixels(BlockPos pos) {
        // The picture's location resolves to a DynamicTexture. Its NativeImage is the pixel buffer
        // the camera test blanks and reads.
        return ((DynamicTexture) mc().getTextureManager().getTexture(HaScreenImages.get(pos).location)).getPixels();
    }

    /** The colour the last frame drew this text in, or null. */
    private static Integer colorOf(String text) {
        // indexOf finds the first match only, and drawnColors is read at the same index.
        int i = mc().font.drawnText().indexOf(text);
        return i < 0 ? null : mc().font.drawnColors().get(i);
    }

    private static void shows(String text) {
        // This needs an exact match of a whole drawn string.
        await("the screen to show " + text, () -> mc().font.drawnText().contains(text));
    }

    private static void told(String key, Object... args) {
        // The translated message must be among the messages the player has been told.
        await("the player to be told " + key, () -> told(player()).contains(t(key, args)));
    }
}
