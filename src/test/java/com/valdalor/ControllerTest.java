/*
 * Tests the controller block's screen against a linked Home Server whose entity states the test
 * changes through report. The helpers place a controller, open its screen, add entity ids through
 * the add box and read the bound ids back from the block entity. The tests cover live rows, adding
 * by typing or through Browse, removal, the three add errors, and Toggle, including a press from
 * out of reach. Each test uses its own z so that controllers don't overlap.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.client.HaControllerScreen;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.registry.ModBlocks;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J27–J29: the controller's panel of entities — live states, adding and removing, toggling. */
class ControllerTest extends InGame {

    @BeforeAll
    static void link() {
        // Linked once for all tests; adds, rows and toggles need the connection's entity cache.
        linkHomeServer(new BlockPos(-10, 64, -10));
    }

    @Test // J27: the controller's screen lists its entities with their states, live
    void j27ControllerScreenListsItsEntitiesWithLiveStates() {
        BlockPos controller = open(new BlockPos(0, 64, 0));
        await("the empty panel", () -> drawn().contains(t("screen.valdalor.ha_controller.empty")));
        add("sensor.power_usage");
        add("light.hallway");
        game.run(() -> mc().setScreen(null));
        use(controller);
        screen(HaControllerScreen.class);
        // Rows read "friendly name - state"; the light's state is read live, because other tests
        // may have flipped it.
        await("the rows", () -> drawn().contains("Power Usage - 350") && drawn().contains("Hallway Light - " + state("light.hallway")));
        // A changed state must redraw the open row without reopening the screen.
        report("sensor.power_usage", "420");
        await("the live state", () -> drawn().contains("Power Usage - 420"));
    }

    @Test // J28: add by typing or from Browse, remove with "x"; the add errors
    void j28AddTypedOrBrowsedRemoveAndTheAddErrors() {
        // sun.sun exists but has an unsupported domain; the six extra sensors make sure there are
        // enough known entities to fill a controller.
        report("sun.sun", "above_horizon");
        for (int i = 1; i <= 6; i++) report("sensor.extra_" + i, String.valueOf(i));
        BlockPos controller = open(new BlockPos(0, 64, 8));
        press("screen.valdalor.ha_controller.browse");
        await("the list", () -> drawn().contains("Hallway Light (light.hallway)"));
        type(0, "sun.sun");
        // Browse search hides entities of unknown domains, so even an exact id gives no matches.
        await("no sun row (unknown domain)", () -> drawn().contains(t("screen.valdalor.ha_controller.browse.no_matches")));
        // Upper-case text still finds Hallway Light, so the search ignores case; "+" then adds its
        // single match.
        type(0, "HALLWAY");
        press("+");
        await("the browsed add", () -> ids(controller).equals(List.of("light.hallway")));
        press("screen.valdalor.ha_controller.back");
        // "x" removes the only row, leaving no bound ids.
        press("x");
        await("the removal", () -> ids(controller).isEmpty());
        addFails("sun.sun", t("message.valdalor.err.unsupported_domain", "sun.sun", "sun"));
        // Known-domain ids from the player's connection cache, sorted so the first MAX_ENTITIES
        // are fixed.
        List<String> known = call(() -> HaConnectionManager.getConnection(player().getUUID()).orElseThrow().entityCache().values()
                .stream().map(HaEntity::entityId).filter(id -> DomainCapability.isKnownDomain(HaEntity.domainOf(id))).sorted().toList());
        known.subList(0, HaControllerBlockEntity.MAX_ENTITIES).forEach(ControllerTest::add);
        // A full controller reports already_added for a duplicate, so the duplicate check comes
        // before the capacity check.
        addFails(known.get(0), t("message.valdalor.err.already_added", known.get(0)));
        // With the controller full, sun.sun reports controller_full rather than
        // unsupported_domain, so capacity is checked before the domain.
        addFails("sun.sun", t("message.valdalor.err.controller_full", HaControllerBlockEntity.MAX_ENTITIES));
        // The failed adds left the list unchanged, still in the order the ids were added.
        assertEquals(known.subList(0, HaControllerBlockEntity.MAX_ENTITIES), ids(controller));
    }

    @Test // J29: a light or switch row's Toggle switches the entity; other rows have no Toggle
    void j29ToggleRowSwitchesTheEntity() {
        open(new BlockPos(0, 64, 16));
        add("sensor.outdoor_temperature");
        add("switch.coffee_machine");
        // Of the sensor and the switch, only the switch row gets a Toggle.
        assertEquals(1, widgets().stream().filter(w -> w instanceof Button && w.getMessage().getString().equals(t("screen.valdalor.ha_controller.toggle"))).count());
        String before = state("switch.coffee_machine");
        press("screen.valdalor.ha_controller.toggle");
        await("the switch to flip", () -> !state("switch.coffee_machine").equals(before)
                && drawn().contains("Coffee Machine - " + state("switch.coffee_machine")));
        // A press from a player out of reach (interactionRangeBlocks) is dropped; the next one, in reach, is not.
        add("light.hallway");
        List<Button> toggles = widgets().stream().filter(w -> w instanceof Button && w.getMessage().getString()
                .equals(t("screen.valdalor.ha_controller.toggle"))).map(Button.class::cast).toList();
        String switchNow = state("switch.coffee_machine");
        String lightNow = state("light.hallway");
        game.run(() -> {
            // z 56.5 is about 40 blocks from the controller at z 16, so this press comes from out
            // of reach; z 14.5 below is beside it.
            player().setPos(0.5, 64, 56.5);
            // Index 0 is the switch's Toggle and index 1 the light's, in the order the rows were
            // added.
            toggles.get(0).onPress();
        });
        // An await that is true at once only lets a server tick pass, so the dropped press has
        // been handled before the next step.
        await("the server to handle the press", () -> true); // checked after the server's tick
        game.run(() -> {
            player().setPos(0.5, 64, 14.5);
            toggles.get(1).onPress();
        });
        await("the light to flip", () -> !state("light.hallway").equals(lightNow));
        // The light flipped but the switch did not, so the out-of-reach press changed nothing.
        assertEquals(switchNow, state("switch.coffee_machine"), "a toggle from out of reach was carried out");
    }

    private static BlockPos open(BlockPos pos) {
        place(ModBlocks.HA_CONTROLLER.get(), pos);
        use(pos);
        screen(HaControllerScreen.class);
        return pos;
    }

    /** Types the id into the panel's add box and presses Add; a successful add clears the box. */
    private static void add(String id) {
        type(0, id);
        press("screen.valdalor.ha_controller.add");
        // A successful add clears the box; a failed add leaves the text, so this wait would time
        // out.
        await(id + " added", () -> ((EditBox) widgets().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow()).getValue().isEmpty());
    }

    private static void addFails(String id, String error) {
        type(0, id);
        press("screen.valdalor.ha_controller.add");
        // Errors show inside the screen's status.error line, not as the bare message.
        await(error, () -> drawn().contains(t("screen.valdalor.ha_controller.status.error", error)));
    }

    private static List<String> ids(BlockPos pos) {
        // Reads the bound ids on the server's block entity, so the check is of what was saved and
        // not of what the screen shows.
        return call(() -> ((HaControllerBlockEntity) level().getBlockEntity(pos)).getBoundEntityIds());
    }
}
