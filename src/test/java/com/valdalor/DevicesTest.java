/*
 * These tests drive each device block through the same entry points a player uses: placing,
 * right-clicking, typing into its screen and pressing its buttons. Home Assistant changes come in
 * through report(), and results are read back from block-state properties, from the text the
 * client drew, or from the entity as the Home Assistant server holds it. All tests share one game,
 * one world and one Home Server link made before the first test, so each test places its blocks at
 * its own x coordinate to keep clear of the others. The tests run in method-name order, which puts
 * j38 last; j38 stops and reboots the game.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.client.BindScreen;
import com.valdalor.client.HaMotionSensorScreen;
import com.valdalor.client.HaThermostatScreen;
import com.valdalor.registry.ModBlocks;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

/** J30–J38: the sensor, motion sensor, cover, thermostat and action blocks, linked to the Home Assistant stand-in. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DevicesTest extends InGame {
    /**
     * Climate attributes for J35 and J36: current 19.5, target 21.0, allowed range 7.0 to 30.0,
     * action heating. Tests derive variants with String.replace on these exact substrings.
     */
    private static final String CLIMATE = "{\"current_temperature\":19.5,\"temperature\":21.0,\"min_temp\":7.0,\"max_temp\":30.0,"
            + "\"hvac_action\":\"heating\"}";

    @BeforeAll
    static void link() {
        // JUnit runs the superclass @BeforeAll first, so the game and Home Assistant are already
        // up here. The link sits at z = -20, away from the device rows at z = 0.
        linkHomeServer(new BlockPos(0, 64, -20));
    }

    @Test // J30
    void j30SensorBlockTurnsReadingsIntoRedstonePower() {
        // The placed block is unbound; the three boxes on its bind screen are the entity id, the
        // range minimum and the range maximum.
        BlockPos numeric = place(ModBlocks.HA_SENSOR.get(), new BlockPos(10, 64, 0));
        use(numeric);
        screen(BindScreen.class);
        type(0, "sensor.power_usage");
        type(1, "0");
        type(2, "1000");
        press("screen.valdalor.ha_sensor.bind");
        // The await message says the entity starts at 350 W, which maps to 350 / 1000 × 15 = 5.25,
        // and that gives 5.
        await("350 W in 0..1000 as power 5", () -> power(numeric) == 5);
        assertEquals(5, call(() -> level().getSignal(numeric, Direction.WEST)), "the block east of it sees the signal");
        // place() put stone under the sensor, so a signal read from that stone shows power passing
        // down into the floor.
        assertEquals(5, call(() -> level().getSignal(numeric.below(), Direction.DOWN)), "the block it stands on is strongly powered");
        BlockPos onOff = place(ModBlocks.HA_SENSOR.get(), new BlockPos(14, 64, 0));
        bind(onOff, "screen.valdalor.ha_sensor", "switch.coffee_machine");
        report("sensor.power_usage", "2000");
        // 2000 maps to 30, which is clamped to the top power of 15.
        await("a reading above the range to clamp to 15", () -> power(numeric) == 15);
        report("sensor.power_usage", "unavailable");
        report("switch.coffee_machine", "on");
        // Reports are sent in order, so waiting on the later switch report gives the earlier
        // "unavailable" report time to be handled before the check below.
        await("an on entity to give 15", () -> power(onOff) == 15);
        assertEquals(15, power(numeric), "a reading that is no number leaves the power as it was");
        report("sensor.power_usage", "700");
        report("switch.coffee_machine", "off");
        // 700 / 1000 × 15 = 10.5 is expected as 11, so the mapping rounds rather than truncates.
        await("700 W to give 11 and off to give 0", () -> power(numeric) == 11 && power(onOff) == 0);
    }

    @Test // J31
    void j31MotionSensorPowersWhileAPlayerIsInRangeAndInSight() {
        // place() leaves the player 1.5 blocks north of the sensor, which puts the player in range
        // and in view.
        BlockPos sensor = place(ModBlocks.HA_MOTION_SENSOR.get(), new BlockPos(20, 64, 0));
        await("the player in front of it to be seen", () -> is(sensor, BlockStateProperties.POWERED));
        assertTrue(call(() -> level().hasNeighborSignal(sensor.relative(Direction.EAST))), "a neighbour sees the signal");
        // The wall goes up and the player moves in one server-thread task, so the game time taken
        // here marks the moment the player became hidden.
        long hidden = call(() -> {
            // The player now stands at z - 3.5, so two stone blocks at z - 2, at foot and head
            // height, block the line of sight.
            level().setBlock(sensor.relative(Direction.NORTH, 2), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level().setBlock(sensor.relative(Direction.NORTH, 2).above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            player().setPos(sensor.getX() + 0.5, sensor.getY(), sensor.getZ() - 3.5);
            return level().getGameTime();
        });
        await("a player behind a wall to go unseen", () -> !is(sensor, BlockStateProperties.POWERED));
        long held = call(() -> level().getGameTime()) - hidden;
        // At 20 ticks a second, 3 s is 60 ticks; the 50 to 70 window allows for polling delay.
        assertTrue(held >= 50 && held <= 70, "held for the 3 s hold time, was " + held + " ticks");
        game.run(() -> {
            level().setBlock(sensor.relative(Direction.NORTH, 2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level().setBlock(sensor.relative(Direction.NORTH, 2).above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
        await("the player in sight again", () -> is(sensor, BlockStateProperties.POWERED));
        // This puts the player 10.5 blocks away in open view, which the test expects to lie
        // outside the sensor's range.
        game.run(() -> player().setPos(sensor.getX() + 0.5, sensor.getY(), sensor.getZ() - 10.5));
        await("a player out of range to go unseen", () -> !is(sensor, BlockStateProperties.POWERED));
    }

    @Test // J32
    void j32MotionSensorScreenSavesRangeAndHold() {
        BlockPos sensor = place(ModBlocks.HA_MOTION_SENSOR.get(), new BlockPos(30, 64, 0));
        use(sensor);
        screen(HaMotionSensorScreen.class);
        // "far" is not a number, so saving must fail and show the numbers error.
        type(0, "far");
        press("screen.valdalor.ha_motion_sensor.save");
        await("the numbers error", () -> drawn().contains(t("screen.valdalor.ha_motion_sensor.numbers")));
        assertTrue(mc().screen instanceof HaMotionSensorScreen, "the screen stays open");
        type(0, "40");
        type(1, "1.5");
        press("screen.valdalor.ha_motion_sensor.save");
        await("the screen to close", () -> mc().screen == null);
        use(sensor);
        screen(HaMotionSensorScreen.class);
        // The screen is reopened, so these values come from what the block saved: 40 was stored as
        // 16.
        assertEquals("16", box(0), "range clamped to 16 blocks");
        assertEquals("1.5", box(1), "hold 1.5 s");
    }

    @Test // J33
    void j33CoverTogglesByClickAndByRedstone() {
        BlockPos cover = place(ModBlocks.HA_COVER.get(), new BlockPos(40, 64, 0));
        bind(cover, "screen.valdalor.ha_cover_bind", "cover.garage_door");
        // The sensor east of the cover acts as its redstone source, and report() drives it through
        // its entity.
        BlockPos source = place(ModBlocks.HA_SENSOR.get(), cover.relative(Direction.EAST));
        bind(source, "screen.valdalor.ha_sensor", "binary_sensor.hallway_motion");
        // The starting state is read rather than assumed, so each expectation below is relative to
        // it.
        boolean open = is(cover, BlockStateProperties.OPEN);
        use(cover);
        // The click, the rising signal and the falling signal each flip the door once, so the
        // expected state alternates: !open, open, !open.
        awaitCover(cover, !open);
        report("binary_sensor.hallway_motion", "on");
        awaitCover(cover, open);
        report("binary_sensor.hallway_motion", "off");
        awaitCover(cover, !open);
    }

    @Test // J34
    void j34CoverFollowsTheStatePushedFromHomeAssistant() {
        BlockPos cover = place(ModBlocks.HA_COVER.get(), new BlockPos(50, 64, 0));
        bind(cover, "screen.valdalor.ha_cover_bind", "cover.garage_door");
        for (String state : new String[] {"opening", "closing", "open", "closed"}) {
            report("cover.garage_door", state);
            // "opening" and "open" expect OPEN true; "closing" and "closed" expect false.
            boolean open = state.startsWith("open");
            await("OPEN " + open + " for " + state, () -> is(cover, BlockStateProperties.OPEN) == open);
        }
    }

    @Test // J35
    void j35ThermostatShowsItsReadingsOnItsFaceAndScreen() {
        // The attributes are reported before binding, so the first state the block receives
        // already holds them.
        report("climate.living_room", "heat", CLIMATE);
        BlockPos thermostat = place(ModBlocks.HA_THERMOSTAT.get(), new BlockPos(60, 64, 0));
        bind(thermostat, "screen.valdalor.ha_thermostat_bind", "climate.living_room");
        // The face draws the current reading and then the target on consecutive lines. The face
        // drops the ".0" of 21.0, while the screen below shows "21.0°".
        await("the face to show 19.5° and 21°", () -> drawn().contains("19.5°\n21°"));
        // This reads the client's copy of the block entity, so it shows that the action reached
        // the client.
        assertEquals("heating", call(() -> ((HaThermostatBlockEntity) mc().level.getBlockEntity(thermostat)).getHvacAction()));
        use(thermostat);
        screen(HaThermostatScreen.class);
        await("the screen's readout", () -> drawn().contains(t("screen.valdalor.ha_thermostat.current", "19.5°"))
                && drawn().contains("21.0°") && drawn().contains(t("screen.valdalor.ha_thermostat.mode", "heat")));
        // Only the current temperature and the action change; the target stays at 21.0.
        report("climate.living_room", "heat", CLIMATE.replace("19.5", "20.5").replace("\"heating", "\"idle"));
        await("the pushed reading on screen and face", () -> drawn().contains(t("screen.valdalor.ha_thermostat.current", "20.5°"))
                && drawn().contains("20.5°\n21°"));
        assertEquals("idle", call(() -> ((HaThermostatBlockEntity) mc().level.getBlockEntity(thermostat)).getHvacAction()));
    }

    @Test // J36
    void j36ThermostatScreenSetsTheTargetWithinTheEntitysRange() {
        report("climate.living_room", "heat", CLIMATE);
        BlockPos thermostat = place(ModBlocks.HA_THERMOSTAT.get(), new BlockPos(70, 64, 0));
        bind(thermostat, "screen.valdalor.ha_thermostat_bind", "climate.living_room");
        use(thermostat);
        screen(HaThermostatScreen.class);
        press("-");
        // The target starts at 21.0, and one "-" press lowers it to 20.5. target() reads the value
        // from Home Assistant, so this checks that the change was sent there.
        await("the target 20.5", () -> target() == 20.5);
        report("climate.living_room", "heat", CLIMATE.replace("21.0", "29.8"));
        // Waiting until 29.8 is on screen makes the "+" below start from the pushed target and not
        // from 20.5.
        await("the screen to show 29.8", () -> drawn().contains("29.8°"));
        press("+");
        // 29.8 + 0.5 = 30.3 is above max_temp 30.0, so it is clamped to 30.
        await("30.3 clamped to the entity's max 30", () -> target() == 30.0);
    }

    @Test // J37
    void j37ActionBlockFiresOnARisingSignalOnly() {
        BlockPos action = place(ModBlocks.HA_ACTION.get(), new BlockPos(80, 64, 0));
        bind(action, "screen.valdalor.ha_action", "button.doorbell");
        BlockPos source = place(ModBlocks.HA_SENSOR.get(), action.relative(Direction.EAST));
        bind(source, "screen.valdalor.ha_sensor", "binary_sensor.front_door");
        // The second action block only serves as a marker: its call is sent after the falling
        // signal, so once that call lands, a press from the falling signal would also have had
        // time to arrive.
        BlockPos marker = place(ModBlocks.HA_ACTION.get(), new BlockPos(85, 64, 0));
        bind(marker, "screen.valdalor.ha_action", "script.good_night");
        // The button's state changes on each press, so comparing it with an earlier value detects
        // a press.
        String before = state("button.doorbell");
        report("binary_sensor.front_door", "on");
        await("the doorbell pressed on the rising signal", () -> !state("button.doorbell").equals(before)
                && is(action, BlockStateProperties.LIT));
        String pressed = state("button.doorbell");
        report("binary_sensor.front_door", "off");
        await("the button to be released", () -> !is(action, BlockStateProperties.LIT));
        use(marker);
        await("a later call to reach Home Assistant", () -> !ha.entity("script.good_night").getAsJsonObject("attributes")
                .get("last_triggered").isJsonNull());
        assertEquals(pressed, state("button.doorbell"), "the falling signal fired nothing");
        report("binary_sensor.front_door", "on");
        await("the next rising signal to press again", () -> !state("button.doorbell").equals(pressed));
    }

    @Test // J38
    void j38PresenceActionFollowsTheOwnerBeingOnline() throws InterruptedException {
        BlockPos action = place(ModBlocks.HA_ACTION.get(), new BlockPos(90, 64, 0));
        use(action);
        screen(BindScreen.class);
        press("screen.valdalor.ha_action.mode.redstone");
        type(0, "input_boolean.guest_mode");
        press("screen.valdalor.ha_action.bind");
        await("the helper on while the owner is online", () -> state("input_boolean.guest_mode").equals("on")
                && is(action, BlockStateProperties.LIT));
        game.stop();
        // await polls through the game, which is stopped here, so this loop polls Home Assistant
        // directly with the same 15 s limit.
        for (long end = System.currentTimeMillis() + 15_000; !state("input_boolean.guest_mode").equals("off"); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the helper to turn off at logout");
        }
        assertFalse(level().getBlockState(action).getValue(BlockStateProperties.LIT), "LIT off at logout (the game has stopped)");
        // The game boots again on the same run folder, so the action block and its binding load
        // from the save.
        game = Launcher.boot(runDir, "Dev");
        await("the helper on again at login", () -> state("input_boolean.guest_mode").equals("on")
                && is(action, BlockStateProperties.LIT));
    }

    private static int power(BlockPos pos) {
        // POWER holds the block's redstone output, 0 to 15.
        return call(() -> level().getBlockState(pos).getValue(BlockStateProperties.POWER));
    }

    private static boolean is(BlockPos pos, BooleanProperty property) {
        return call(() -> level().getBlockState(pos).getValue(property));
    }

    private static double target() {
        // Reads the target temperature as Home Assistant holds it, not as the block shows it.
        return ha.entity("climate.living_room").getAsJsonObject("attributes").get("temperature").getAsDouble();
    }

    private static String box(int index) {
        // The index counts only the edit boxes on the open screen, in the order of its children.
        return call(() -> ((EditBox) mc().screen.children().stream().filter(EditBox.class::isInstance).toList().get(index)).getValue());
    }

    private static void awaitCover(BlockPos cover, boolean open) {
        // Both the Home Assistant entity and the block's OPEN property must agree before the wait
        // ends.
        await("the garage door " + (open ? "open" : "closed"), () -> state("cover.garage_door").equals(open ? "open" : "closed")
                && is(cover, BlockStateProperties.OPEN) == open);
    }
}
