/*
 * Plays through binding the mod's device blocks to Home Assistant entities in a running game. It
 * covers mistakes on the bind screen, a bind of each block kind with its state shown at once,
 * browsing and searching entities, the link tool's copy, paste and clear, and the light switch
 * with its redstone input and dimmer screen. Results are read from screen text, chat lines, block
 * entities, block states and Home Assistant's entity states and attributes. Tests run in
 * method-name order on one shared world, so j21BindMistakes runs before j21BindScreen (M sorts
 * before S) while the player is still unlinked, and linked() connects once for the rest.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.entity.HaBindable;
import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
import com.valdalor.block.entity.HaSensorBlockEntity;
import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.client.BindScreen;
import com.valdalor.client.HaLightDimmerScreen;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.registry.ModBlocks;
import com.valdalor.registry.ModItems;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J21–J26: binding device blocks (bind screen, browse, link tool), the light switch and its dimmer. */
@TestMethodOrder(MethodOrderer.MethodName.class) // job order; the bind mistakes test needs the player not yet linked
class BindingAndLightsTest extends InGame {

    @Test // J21: the checked mistakes of the bind screen show their messages
    void j21BindMistakesShowTheirMessages() {
        // Both blocks are placed before linking, so the first bind attempt must fail with
        // not_connected.
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(0, 64, 40));
        BlockPos sensor = place(ModBlocks.HA_SENSOR.get(), new BlockPos(2, 64, 40));
        tryBind(light, "screen.valdalor.ha_bind", "light.living_room", t("message.valdalor.err.not_connected"));
        linked();
        near(light);
        // A name without a domain is refused, and the hint shows a full id, here
        // light.living_room.
        tryBind(light, "screen.valdalor.ha_bind", "livingroom", t("screen.valdalor.bind.enter_full_id", "light.living_room"));
        // A climate entity cannot serve a switch, whose purpose is toggle; an id that Home
        // Assistant does not expose gets its own message.
        tryBind(light, "screen.valdalor.ha_bind", "climate.living_room", t("message.valdalor.err.wrong_domain",
                "climate.living_room", "climate", t("message.valdalor.purpose.toggle")));
        tryBind(light, "screen.valdalor.ha_bind", "light.nowhere", t("message.valdalor.err.not_exposed", "light.nowhere"));
        use(sensor);
        screen(BindScreen.class);
        // Field 0 takes the entity id and field 1 the lower end of the range; the text low is not
        // a number, so binding stops with the range message.
        type(0, "sensor.power_usage");
        type(1, "low");
        press("screen.valdalor.ha_sensor.bind");
        await("the range message", () -> drawn().contains(t("screen.valdalor.bind.range_not_numbers")));
        // None of these mistakes may leave a binding behind.
        assertNull(be(light, HaBindable.class).getBoundEntityId());
        assertNull(be(sensor, HaBindable.class).getBoundEntityId());
    }

    @Test // J21: right-click an unbound block of each kind → bind screen → Bind → bound, subscribed, state shown at once
    void j21BindScreenBindsEveryKind() {
        linked();
        // Each kind pairs a block with its screen's key prefix, an entity id and a check that the
        // block shows that entity's state right after binding, for example a target temperature
        // stored times ten (210 for 21.0).
        record Kind(Block block, String prefix, String id, Predicate<BlockEntity> shows) {}
        List<Kind> kinds = List.of(
                new Kind(ModBlocks.HA_LIGHT_SWITCH.get(), "screen.valdalor.ha_bind", "light.living_room",
                        be -> be.getBlockState().getValue(BlockStateProperties.LIT)),
                new Kind(ModBlocks.HA_THERMOSTAT.get(), "screen.valdalor.ha_thermostat_bind", "climate.living_room",
                        be -> ((HaThermostatBlockEntity) be).getTargetTempX10() == 210),
                new Kind(ModBlocks.HA_COVER.get(), "screen.valdalor.ha_cover_bind", "cover.garage_door", be -> true),
                new Kind(ModBlocks.HA_VACUUM_DOCK.get(), "screen.valdalor.ha_vacuum_bind", "vacuum.robot", be -> true),
                new Kind(ModBlocks.HA_MEDIA_PLAYER.get(), "screen.valdalor.ha_media_bind", "media_player.living_room_speaker",
                        be -> ((HaMediaPlayerBlockEntity) be).getDisplayText().equals("Paused")),
                new Kind(ModBlocks.HA_SENSOR.get(), "screen.valdalor.ha_sensor", "sensor.outdoor_temperature",
                        be -> ((HaSensorBlockEntity) be).getCurrentPower() == 9),
                new Kind(ModBlocks.HA_ACTION.get(), "screen.valdalor.ha_action", "input_boolean.guest_mode",
                        be -> be.getBlockState().getValue(BlockStateProperties.LIT)));
        int x = 0;
        for (Kind kind : kinds) {
            // Kinds sit three blocks apart along x, starting at x = 3, so the light switch, first
            // in the list, is at (3, 64, 0), where the rebind below finds it.
            BlockPos pos = place(kind.block(), new BlockPos(x += 3, 64, 0));
            // Counted before the bind, so the check after it proves exactly one new subscription.
            int subscribed = call(() -> HaConnectionManager.subscribedBlockCount(player().getUUID()));
            use(pos);
            screen(BindScreen.class);
            // The sensor also needs its range, 0 to 20, in fields 1 and 2. The mode.redstone
            // button puts the action block into presence mode, as the later presence wait and the
            // refusal in j22 show.
            if (kind.block() == ModBlocks.HA_SENSOR.get()) { type(1, "0"); type(2, "20"); }
            if (kind.block() == ModBlocks.HA_ACTION.get()) press("screen.valdalor.ha_action.mode.redstone");
            type(0, kind.id());
            press(kind.prefix() + ".bind");
            // The screen closes only on success, so a closed screen marks the bind as accepted.
            await(kind.id() + " bound and the screen closed", () -> mc().screen == null);
            assertEquals(kind.id(), be(pos, HaBindable.class).getBoundEntityId());
            assertTrue(call(() -> kind.shows().test(level().getBlockEntity(pos))), kind.id() + " not shown at once");
            if (kind.block() != ModBlocks.HA_ACTION.get())
                assertEquals(subscribed + 1, call(() -> HaConnectionManager.subscribedBlockCount(player().getUUID())));
        }
        await("presence turning the helper on", () -> haOn("input_boolean.guest_mode"));
        // A bound block opens its bind screen again on sneak-right-click, preset to its entity.
        BlockPos light = near(new BlockPos(3, 64, 0));
        // Sneaking reopens the bind screen on a bound block, and its first edit box must hold the
        // current id.
        use(player(), light, true);
        screen(BindScreen.class);
        assertEquals("light.living_room", ((EditBox) widgets().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow()).getValue());
        type(0, "light.hallway");
        press("screen.valdalor.ha_bind.bind");
        await("the rebind", () -> "light.hallway".equals(be(light, HaBindable.class).getBoundEntityId()));
    }

    @Test // J22: Browse lists the exposed entities the block can take, the search narrows them, a row binds
    void j22BrowseListsFiltersSearchesAndBinds() {
        linked();
        BlockPos sensor = place(ModBlocks.HA_SENSOR.get(), new BlockPos(0, 64, 8));
        use(sensor);
        screen(BindScreen.class);
        press("screen.valdalor.ha_sensor.browse");
        await("the list", () -> drawn().contains("Coffee Machine (switch.coffee_machine)"));
        assertTrue(drawn().contains("Hallway Light (light.hallway)"));
        // The list is limited to what a redstone sensor can take: a switch and a light are
        // offered, a thermostat is not.
        assertFalse(drawn().contains("Living Room Thermostat"), "a thermostat is listed for a redstone sensor");
        // The search is typed in upper case and still finds Power Usage, so matching ignores case.
        type(0, "POWER");
        await("the search", () -> !drawn().contains("switch.coffee_machine"));
        assertTrue(drawn().contains("Power Usage (sensor.power_usage)"));
        // With a single row left, pressing Bind binds that row.
        press("screen.valdalor.ha_sensor.bind");
        await("the row to bind", () -> mc().screen == null);
        assertEquals("sensor.power_usage", be(sensor, HaBindable.class).getBoundEntityId());

        // A row the server refuses shows why on the browser page: presence mode takes only input_boolean helpers.
        BlockPos action = place(ModBlocks.HA_ACTION.get(), new BlockPos(2, 64, 8));
        use(action);
        screen(BindScreen.class);
        // In presence mode the script row is refused, and the reason must appear on the browser
        // page.
        press("screen.valdalor.ha_action.mode.redstone");
        press("screen.valdalor.ha_action.browse");
        await("the list", () -> drawn().contains("Good Night (script.good_night)"));
        type(0, "good_night");
        press("screen.valdalor.ha_action.bind");
        await("the refusal on the browser page", () -> drawn().contains("presence mode only binds to input_boolean helpers"));
        // Closing the screen keeps it from being open when the next test starts.
        game.run(() -> mc().setScreen(null));
    }

    @Test // J23: the link tool copies a binding (sneak), pastes it onto a block that takes it, and clears on a plain block
    void j23LinkToolCopiesPastesAndClears() {
        linked();
        BlockPos from = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(0, 64, 16));
        bind(from, "screen.valdalor.ha_bind", "light.hallway");
        BlockPos to = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(2, 64, 16));
        BlockPos cover = place(ModBlocks.HA_COVER.get(), new BlockPos(4, 64, 16));
        ItemStack tool = new ItemStack(ModItems.HA_LINK_TOOL.get());
        // Messages are counted first, so the list below holds exactly the seven replies to these
        // clicks.
        int before = player().received.size();
        // The clicks go in this order: sneak on an unbound block, paste with nothing copied, copy
        // from the bound switch, paste onto the second switch, paste onto a cover, sneak on the
        // plain block below to clear, then paste again with nothing. Each reply appears in the
        // list below in the same order.
        useTool(tool, to, true);
        useTool(tool, to, false);
        useTool(tool, from, true);
        useTool(tool, to, false);
        useTool(tool, cover, false);
        useTool(tool, from.below(), true);
        useTool(tool, to, false);
        assertEquals(List.of(t("message.valdalor.link.unbound"), t("message.valdalor.link.nothing"),
                t("message.valdalor.link.copied", "light.hallway"), t("message.valdalor.link.pasted", "light.hallway"),
                t("message.valdalor.err.wrong_domain", "light.hallway", "light", t("message.valdalor.purpose.cover")),
                t("message.valdalor.link.cleared"), t("message.valdalor.link.nothing")),
                told(player()).subList(before, player().received.size()));
        assertEquals("light.hallway", be(to, HaBindable.class).getBoundEntityId());
        // The failed paste leaves the cover unbound.
        assertNull(be(cover, HaBindable.class).getBoundEntityId());
    }

    @Test // J24: the light switch toggles its light by right-click and by a change of redstone signal
    void j24LightSwitchTogglesItsLightByClickAndRedstone() {
        linked();
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(0, 64, 24));
        bind(light, "screen.valdalor.ha_bind", "light.hallway");
        // The sensor sits right next to the switch so its redstone output reaches it; reporting
        // the front door as on changes that signal, which flips the light back.
        BlockPos sensor = place(ModBlocks.HA_SENSOR.get(), light.relative(Direction.EAST));
        bind(sensor, "screen.valdalor.ha_sensor", "binary_sensor.front_door");
        // The starting state is read rather than assumed, because earlier tests may have left the
        // hallway light on or off.
        boolean on = haOn("light.hallway");
        use(light);
        await("the click to flip the light", () -> haOn("light.hallway") != on && lit(light) != on);
        report("binary_sensor.front_door", "on");
        await("the redstone signal to flip it back", () -> haOn("light.hallway") == on && lit(light) == on);
    }

    @Test // J25: the switch's face (its LIT, also on the client) follows the light's state pushed from Home Assistant
    void j25SwitchFaceFollowsThePushedLightState() {
        linked();
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(0, 64, 32));
        bind(light, "screen.valdalor.ha_bind", "light.hallway");
        for (String state : List.of("on", "off", "on")) {
            report("light.hallway", state);
            // Reads the client's level, not the server's, so the check covers the state reaching
            // the client.
            await("the face to show " + state, () -> mc().level.getBlockState(light).getValue(BlockStateProperties.LIT) == state.equals("on"));
        }
    }

    @Test // J26: the dimmer of a dimmable light: brightness slider, a colour swatch, warm white, slider to 0 turns it off
    void j26DimmerSetsBrightnessColourAndWhiteAndTurnsOffAtZero() {
        linked();
        BlockPos light = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(0, 64, 48));
        bind(light, "screen.valdalor.ha_bind", "light.living_room");
        use(light);
        screen(HaLightDimmerScreen.class);
        slide(0.4);
        // 40% of Home Assistant's 0 to 255 brightness scale is 0.4 × 255 = 102.
        await("brightness 40%", () -> haOn("light.living_room") && attribute("light.living_room", "brightness").equals("102"));
        assertTrue(drawn().contains(t("screen.valdalor.ha_dimmer.brightness_pct", 40)));
        // Colour swatches are the buttons with no label, and the first one is red, which Home
        // Assistant reports as [255,0,0].
        Button red = (Button) widgets().stream().filter(w -> w instanceof Button && w.getMessage().getString().isEmpty()).findFirst().orElseThrow();
        game.run(red::onPress);
        await("red", () -> attribute("light.living_room", "rgb_color").equals("[255,0,0]"));
        press("screen.valdalor.ha_dimmer.warm_white");
        // Warm white sets a colour temperature of 2700 kelvin and leaves the light on.
        await("warm white", () -> attribute("light.living_room", "color_temp_kelvin").equals("2700"));
        assertTrue(call(() -> lit(light)));
        // Sliding to 0 must turn the light off.
        slide(0);
        await("the light off", () -> !haOn("light.living_room") && !lit(light));

        // Colour modes that arrive as unquoted list text still offer the colour swatches.
        game.run(() -> mc().setScreen(null));
        // The colour modes arrive as one string rather than a JSON array, and the dimmer must
        // still find hs in it.
        report("light.living_room", "on", "{\"supported_color_modes\":\"[color_temp, hs]\"}");
        await("the pushed state", () -> lit(light));
        use(light);
        screen(HaLightDimmerScreen.class);
        assertTrue(widgets().stream().anyMatch(w -> w instanceof Button && w.getMessage().getString().isEmpty()), "no colour swatches");
    }

    /**
     * Tries a bind that must fail: it waits for the given error text on the screen, then closes
     * the screen so the next click opens a fresh one.
     */
    private static void tryBind(BlockPos pos, String prefix, String id, String error) {
        use(pos);
        screen(BindScreen.class);
        type(0, id);
        press(prefix + ".bind");
        await(error, () -> drawn().contains(error));
        game.run(() -> mc().setScreen(null));
    }

    /** Links Home Assistant once for this class's tests. */
    private static void linked() {
        // Looks for a live connection rather than a block, and links once with a Home Server at
        // (-10, 64, -10).
        if (call(() -> HaConnectionManager.getConnection(player().getUUID()).isEmpty())) linkHomeServer(new BlockPos(-10, 64, -10));
    }

    /** Right-clicks the block's north face holding the tool, sneaking or not. */
    private static void useTool(ItemStack tool, BlockPos pos, boolean sneak) {
        call(() -> {
            player().setItemInHand(InteractionHand.MAIN_HAND, tool);
            player().setShiftKeyDown(sneak);
            // Hits the centre of the block on its north face; shift is reset afterwards so later
            // clicks are not sneaking.
            player().gameMode.useItemOn(player(), level(), tool, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            player().setShiftKeyDown(false);
            return null;
        });
    }

    private static boolean haOn(String entityId) {
        return state(entityId).equals("on");
    }

    private static String attribute(String entityId, String name) {
        // Returns the attribute as JSON text, so a number reads as 102 and an array as [255,0,0],
        // while a string would keep its quotes.
        return ha.entity(entityId).getAsJsonObject("attributes").get(name).toString();
    }

    /** Clicks the open screen's slider at this fraction of its track and lets go. */
    private static void slide(double fraction) {
        AbstractSliderButton slider = (AbstractSliderButton) widgets().stream().filter(AbstractSliderButton.class::isInstance).findFirst().orElseThrow();
        // AbstractSliderButton maps a click at x + 4 + v × (width − 8) to value v, because its
        // handle is 8 pixels wide. For a slider 150 wide at x = 0, a fraction of 0.4 gives 4 + 0.4
        // × 142 = 60.8.
        double x = slider.getX() + 4 + fraction * (slider.getWidth() - 8), y = slider.getY() + 5;
        game.run(() -> {
            slider.mouseClicked(x, y, 0);
            slider.mouseReleased(x, y, 0);
        });
    }

    private static boolean lit(BlockPos pos) {
        return level().getBlockState(pos).getValue(BlockStateProperties.LIT);
    }

    /** Steps up to the block, two blocks north of it. */
    private static BlockPos near(BlockPos pos) {
        call(() -> { player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5); return null; });
        return pos;
    }

    private static <T> T be(BlockPos pos, Class<T> type) {
        // Fetched on the server thread and cast to the requested type, so a block entity of the
        // wrong kind fails with a cast error.
        return call(() -> type.cast(level().getBlockEntity(pos)));
    }
}
