/*
 * Checks the creative tab's contents and order, what each block drops when broken, and every
 * item's tooltip. It also checks how the link tool's tooltip and glint change once it holds a
 * binding. Then the config file is read, edited and reloaded by a restart, and the effect of each
 * changed value is checked in game. Methods run in name order, j2 then j3 then j4, because j4
 * rewrites the config and restarts the game for whatever runs after it.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.client.HaServerScreen;
import com.valdalor.registry.ModBlocks;
import com.valdalor.registry.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Launcher;

/** J2–J4: the creative tab and drops, item tooltips, the config file and the config screen. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ContentAndConfigTest extends InGame {
    /**
     * Expected tab order by registry path: the thirteen blocks, then the link tool, which is the
     * only item that isn't a block.
     */
    private static final List<String> TAB_ORDER = List.of("ha_server", "ha_light_switch", "ha_controller", "ha_sensor_screen",
            "ha_sensor", "ha_motion_sensor", "ha_cover", "ha_thermostat", "ha_action", "ha_vacuum_dock", "ha_vacuum_robot",
            "ha_media_player", "ha_camera", "ha_link_tool");
    /**
     * Items whose tooltip has a second line under the key ending in .2.
     */
    private static final Set<String> TWO_LINES = Set.of("ha_server", "ha_light_switch", "ha_sensor_screen", "ha_cover", "ha_action", "ha_link_tool");

    private static List<ItemStack> tabItems() {
        // Asserts the tab's title and icon on each read, so both tests that list items also check
        // them.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("valdalor", "main"));
        assertEquals("ValdaLor", tab.getDisplayName().getString());
        assertEquals(ModItems.HA_SERVER.get(), tab.getIconItem().getItem());
        return tab.getDisplayItems();
    }

    private static String path(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    private static List<String> tooltip(ItemStack stack) {
        return call(() -> Screen.getTooltipFromItem(stack)).stream().map(Component::getString).toList();
    }

    // J2: the tab lists the fourteen items in order under the Home Server icon; each block broken by the player drops itself.
    @Test
    void j2CreativeTabHoldsEveryItemAndBrokenBlocksDropThemselves() {
        List<ItemStack> items = tabItems();
        assertEquals(TAB_ORDER, items.stream().map(ContentAndConfigTest::path).toList());
        // Only the first thirteen entries are BlockItems; the fourteenth, the link tool, would
        // fail the cast.
        for (int i = 0; i < 13; i++) {
            BlockItem item = (BlockItem) items.get(i).getItem();
            // Blocks are four apart along x, so each block's drop box (pos inflated by 1) never
            // reaches a neighbour's drop.
            BlockPos pos = place(item.getBlock(), new BlockPos(4 * i, 1, 40));
            assertTrue(call(() -> player().gameMode.destroyBlock(pos)), path(items.get(i)));
            List<ItemEntity> drops = call(() -> level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1)));
            assertTrue(call(() -> level().getBlockState(pos).isAir()), path(items.get(i)));
            // Exactly one entity of one item of the block's own id, for example "ha_server x1"; an
            // empty drop or a stack of two fails.
            assertEquals(List.of(path(items.get(i)) + " x1"), drops.stream().map(d -> path(d.getItem()) + " x" + d.getItem().getCount()).toList());
        }
    }

    // J3: every item's tooltip has its description line(s) under the name; the link tool tells what it holds and glints.
    @Test
    void j3TooltipsDescribeEachItemAndTheLinkToolWhatItHolds() {
        for (ItemStack stack : tabItems()) {
            String key = "tooltip.valdalor." + path(stack);
            List<String> expected = new ArrayList<>(List.of(t(key)));
            if (TWO_LINES.contains(path(stack))) expected.add(t(key + ".2"));
            if (path(stack).equals("ha_link_tool")) expected.add(t("item.valdalor.ha_link_tool.empty"));
            // A missing translation could come back as the key itself; this keeps that from
            // matching.
            assertFalse(expected.contains(key), key);
            List<String> lines = tooltip(stack);
            // The first line is the item name, so only the lines below it are compared.
            assertEquals(expected, lines.subList(1, lines.size()), key);
        }
        // A linked Home Server is needed before the switch can be bound to an entity.
        linkHomeServer(new BlockPos(0, 1, 60));
        BlockPos lightSwitch = place(ModBlocks.HA_LIGHT_SWITCH.get(), new BlockPos(4, 1, 60));
        bind(lightSwitch, "screen.valdalor.ha_bind", "light.hallway");
        ItemStack tool = new ItemStack(ModItems.HA_LINK_TOOL.get());
        // An empty tool must not glint yet, so the later glint comes from the shift-use.
        assertFalse(tool.getItem().isFoil(tool));
        ServerPlayer p = player();
        call(() -> {
            p.setItemInHand(InteractionHand.MAIN_HAND, tool);
            // Shift is held only around this use; the tooltip and glint checks expect the tool to
            // take the switch's binding.
            p.setShiftKeyDown(true);
            p.gameMode.useItemOn(p, level(), tool, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(lightSwitch), Direction.NORTH, lightSwitch, false));
            p.setShiftKeyDown(false);
            return null;
        });
        assertTrue(tooltip(tool).contains(t("item.valdalor.ha_link_tool.holding", "light.hallway")), tooltip(tool).toString());
        assertTrue(tool.getItem().isFoil(tool));
    }

    // J4: the config file is written with defaults and comments, read back on the next start (bad values fall back),
    // and its values act: allowed hosts on the server screen, no welcome; the config screen shows them.
    @Test
    void j4ConfigFileIsWrittenReadBackAndShownOnTheConfigScreen() throws Exception {
        Path file = runDir.resolve("config/valdalor-common.toml");
        String toml = Files.readString(file);
        // One comment line and the four default values that the rest of the test changes.
        for (String line : List.of("#Max Home Assistant service calls per player per second (bursts of twice this are allowed).",
                "serviceCallsPerSecond = 10", "allowedHostSuffixes = []", "reconnectMaxDelaySeconds = 60", "welcomeMessage = true")) {
            assertTrue(toml.contains(line), line);
        }
        // The welcome arrived at the first start, when welcomeMessage was still true.
        assertTrue(told(player()).contains(t("message.valdalor.welcome")));
        // Changes the four values, and the next start must read them back.
        Files.writeString(file, toml.replace("allowedHostSuffixes = []", "allowedHostSuffixes = [\"example.org\"]")
                .replace("welcomeMessage = true", "welcomeMessage = false").replace("serviceCallsPerSecond = 10", "serviceCallsPerSecond = 500")
                .replace("reconnectMaxDelaySeconds = 60", "reconnectMaxDelaySeconds = 30"));
        restart();

        IConfigScreenFactory factory = Launcher.modContainer().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        game.run(() -> mc().setScreen(factory.createScreen(Launcher.modContainer(), null)));
        List<String> shown = List.of("network.allowedHostSuffixes: [example.org]", "welcomeMessage: false",
                "limits.serviceCallsPerSecond: 10", "network.reconnectMaxDelaySeconds: 30");
        await("the config screen", () -> mc().font.drawnText().containsAll(shown));
        game.run(() -> mc().setScreen(null));

        // A player joining after the restart sees the effect of welcomeMessage = false.
        ServerPlayer alex = call(() -> game.server().getPlayerList().placeNewPlayer("Alex"));
        assertFalse(told(alex).contains(t("message.valdalor.welcome")));
        // Removed again so that the extra player doesn't stay on the server.
        game.run(() -> game.server().getPlayerList().remove(alex));

        BlockPos pos = place(ModBlocks.HA_SERVER.get(), new BlockPos(0, 1, 80));
        use(pos);
        screen(HaServerScreen.class);
        // url() is not under example.org, so with the suffix list now set, connecting must be
        // refused.
        type(0, url());
        type(1, TOKEN);
        press("screen.valdalor.ha_server.connect");
        String refused = t("screen.valdalor.ha_server.status.error", t("message.valdalor.err.host_not_allowed"));
        // Drawn pieces are joined with spaces so that a status drawn in several pieces still
        // matches.
        await("the host_not_allowed error", () -> String.join(" ", mc().font.drawnText()).contains(refused));
    }
}
