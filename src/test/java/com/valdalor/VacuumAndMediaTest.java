/*
 * Tests the vacuum dock and the media player: each is bound to a Home Assistant entity, then
 * driven through its screen, Home Assistant reports and redstone. The tests check the resulting
 * Home Assistant state, block state and display entities in the world. The robot is found as a
 * block display near the dock, and the speaker's record as an item display above it. centre turns
 * a display's corner position and yaw into its cube's centre. follow is polled inside waits and
 * keeps the robot's reach, fastest step, last position and floor contact in a shared array across
 * calls.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.HaMediaPlayerBlock;
import com.valdalor.client.HaMediaScreen;
import com.valdalor.client.HaVacuumScreen;
import com.valdalor.registry.ModBlocks;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J43–J46: the vacuum dock (screen, roaming robot, bin) and the media player (screen, playback shown on the block, redstone). */
class VacuumAndMediaTest extends InGame {
    /**
     * UPSTAIRS and KITCHEN are reported in setup; VACUUM and SPEAKER are not.
     */
    private static final String VACUUM = "vacuum.robot", UPSTAIRS = "vacuum.upstairs";
    private static final String SPEAKER = "media_player.living_room_speaker", KITCHEN = "media_player.kitchen";

    @BeforeAll
    static void link() throws Exception {
        // Two more devices report themselves to Home Assistant, so J44 and J46 have a device of their own.
        report(UPSTAIRS, "docked", "{}");
        report(KITCHEN, "paused", "{\"media_title\":\"Blues\",\"volume_level\":0.5}");
        linkHomeServer(new BlockPos(0, 64, 0));
    }

    @Test // J43
    void j43VacuumScreenStartsAndDocksTheVacuumAndSetsManualRunAndPickup() {
        BlockPos dock = place(ModBlocks.HA_VACUUM_DOCK.get(), new BlockPos(20, 64, 0));
        bind(dock, "screen.valdalor.ha_vacuum_bind", VACUUM);
        use(dock);
        screen(HaVacuumScreen.class);
        shows(t("screen.valdalor.ha_vacuum.status", t("screen.valdalor.ha_vacuum.docked")));
        shows(t("screen.valdalor.ha_vacuum.bin", 0));
        // The same toggle both starts the vacuum and sends it back to base, depending on its
        // state.
        press("screen.valdalor.ha_vacuum.toggle_real");
        await("vacuum.start", () -> state(VACUUM).equals("cleaning"));
        shows(t("screen.valdalor.ha_vacuum.status", t("screen.valdalor.ha_vacuum.cleaning")));
        press("screen.valdalor.ha_vacuum.toggle_real");
        await("vacuum.return_to_base", () -> state(VACUUM).equals("docked"));
        shows(t("screen.valdalor.ha_vacuum.status", t("screen.valdalor.ha_vacuum.docked")));

        // Each press names a button by the value it shows before the click: manual run goes from
        // off to on, pickup from on to off.
        press("screen.valdalor.ha_vacuum.manual_run", t("screen.valdalor.ha_vacuum.off"));
        press("screen.valdalor.ha_vacuum.pickup", t("screen.valdalor.ha_vacuum.on"));
        game.run(() -> mc().setScreen(null));
        use(dock);
        screen(HaVacuumScreen.class);
        // Reopening the screen must show the new values, so they are kept outside the screen.
        button("screen.valdalor.ha_vacuum.manual_run", t("screen.valdalor.ha_vacuum.on"));
        button("screen.valdalor.ha_vacuum.pickup", t("screen.valdalor.ha_vacuum.off"));
        // Turns manual run back off.
        press("screen.valdalor.ha_vacuum.manual_run", t("screen.valdalor.ha_vacuum.on"));
        game.run(() -> mc().setScreen(null));
    }

    @Test // J44
    void j44RobotRoamsTheFloorPicksUpItemsAndEmptiesItsBinAtTheDock() throws Exception {
        BlockPos dock = new BlockPos(40, 64, 0), front = dock.offset(0, 0, -1);
        // A stone floor 7 cells wide (x) and 13 long (z) around the dock: the 9 × 9 area of radius 4 overhangs it east and west.
        game.run(() -> {
            // dx from -3 to 3 gives 7 columns and dz from -6 to 6 gives 13 rows. A radius of 4
            // reaches dx ±4, one column past each side of the floor.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -6; dz <= 6; dz++) level().setBlock(dock.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
        place(ModBlocks.HA_VACUUM_DOCK.get(), dock);
        bind(dock, "screen.valdalor.ha_vacuum_bind", UPSTAIRS);
        // The diamond lies on the cell just north of the dock.
        ItemEntity diamond = call(() -> {
            ItemEntity item = new ItemEntity(level(), front.getX() + 0.5, front.getY(), front.getZ() + 0.5, new ItemStack(Items.DIAMOND));
            level().addFreshEntity(item);
            return item;
        });
        // The "cleaning" report sends the robot out of the dock.
        report(UPSTAIRS, "cleaning", "{}");
        await("the robot to leave the dock and pick up the diamond", () -> !diamond.isAlive());
        use(dock);
        screen(HaVacuumScreen.class);
        shows(t("screen.valdalor.ha_vacuum.bin", 1));

        // Home Assistant reports the vacuum docked, but the manual run keeps the robot sweeping.
        press("screen.valdalor.ha_vacuum.manual_run", t("screen.valdalor.ha_vacuum.off"));
        report(UPSTAIRS, "docked", "{}");
        // Farthest reach from the dock's cell (in cells), fastest step per tick, last centre, ticks since the edge, off the floor.
        double[] track = {0, 0, Double.NaN, Double.NaN, 0, 0};
        // Reaching 3.99 cells means the robot has touched the edge of its area.
        drives("the robot to reach the edge of its area", () -> follow(dock, track) && track[0] >= 3.99);
        // track[4] counts only polls where follow succeeded, because && skips the increment
        // otherwise; that gives 120 more samples.
        drives("the robot to sweep on", () -> follow(dock, track) && ++track[4] >= 120);
        // The farthest reach must be 4 cells, within 0.01.
        assertEquals(4, track[0], 0.01, "the robot left its vacuumRoamRadius of 4 cells");
        assertEquals(0, track[5], "the robot drove off the floor");
        // The fastest step must lie between 0.04 and 0.05.
        assertTrue(track[1] > 0.04 && track[1] <= 0.05 + 1e-6, "step per tick " + track[1] + " is not vacuumSpeed 0.05");

        // Turning manual run off lets the "docked" report send the robot home.
        press("screen.valdalor.ha_vacuum.manual_run", t("screen.valdalor.ha_vacuum.on"));
        // Parked means exactly one display within 0.3 of the docked spot.
        drives("the robot to drive home and park", () -> follow(dock, track) && displays(dock, 0.3).size() == 1);
        // Across the whole run, including the drive home, no step exceeded 0.05.
        assertTrue(track[1] <= 0.05 + 1e-6, "the robot did not drive home");
        shows(t("screen.valdalor.ha_vacuum.bin", 0));
        // The emptied bin drops the diamond as an item within 0.3 of the block above the dock.
        assertEquals(1, call(() -> level().getEntitiesOfClass(ItemEntity.class, new AABB(dock.above()).inflate(0.3),
                e -> e.getItem().is(Items.DIAMOND)).size()), "the bin was not emptied at the dock");
        call(() -> player().gameMode.destroyBlock(dock));
        // No block display may be left within 7 of the dock.
        assertEquals(0, call(() -> displays(dock, 7).size()), "breaking the dock left its robot");
    }

    @Test // J45
    void j45MediaScreenSendsTransportAndVolumeAndFollowsThePlayer() throws Exception {
        BlockPos speaker = place(ModBlocks.HA_MEDIA_PLAYER.get(), new BlockPos(60, 64, 0));
        bind(speaker, "screen.valdalor.ha_media_bind", SPEAKER);
        use(speaker);
        screen(HaMediaScreen.class);
        // The report comes after the screen opens, so the open screen must update. The playlist
        // gives next and previous a title to move to.
        report(SPEAKER, "paused", "{\"media_title\":\"Morning Jazz\",\"volume_level\":0.35,\"playlist\":[\"Morning Jazz\",\"Rainy Day\",\"Night Drive\"]}");
        shows(t("screen.valdalor.ha_media.state", t("screen.valdalor.ha_media.state.paused")));
        shows(t("screen.valdalor.ha_media.now_playing", "Morning Jazz"));
        // The volume level 0.35 is shown as 35.
        shows(t("screen.valdalor.ha_media.volume", 35));
        press("screen.valdalor.ha_media.play_pause");
        await("media_play_pause", () -> state(SPEAKER).equals("playing"));
        shows(t("screen.valdalor.ha_media.state", t("screen.valdalor.ha_media.state.playing")));
        press("screen.valdalor.ha_media.next");
        shows(t("screen.valdalor.ha_media.now_playing", "Rainy Day"));
        press("screen.valdalor.ha_media.previous");
        shows(t("screen.valdalor.ha_media.now_playing", "Morning Jazz"));
        press("screen.valdalor.ha_media.volume_up");
        // Volume up adds 0.1: 0.35 becomes 0.45.
        await("volume_set 0.45", () -> ha.entity(SPEAKER).getAsJsonObject("attributes").get("volume_level").getAsDouble() == 0.45);
        shows(t("screen.valdalor.ha_media.volume", 45));
        press("screen.valdalor.ha_media.volume_down");
        await("volume_set 0.35", () -> ha.entity(SPEAKER).getAsJsonObject("attributes").get("volume_level").getAsDouble() == 0.35);
        game.run(() -> mc().setScreen(null));
    }

    @Test // J46
    void j46SpeakerShowsPlaybackAndRedstoneTogglesIt() throws Exception {
        BlockPos speaker = place(ModBlocks.HA_MEDIA_PLAYER.get(), new BlockPos(80, 64, 0));
        bind(speaker, "screen.valdalor.ha_media_bind", KITCHEN);
        report(KITCHEN, "playing", "{\"media_title\":\"Blues\",\"volume_level\":0.5}");
        // Playing sets PLAYING, gives light level 6 and puts one record display above the speaker.
        await("the speaker to play", () -> level().getBlockState(speaker).getValue(HaMediaPlayerBlock.PLAYING)
                && level().getBlockState(speaker).getLightEmission() == 6 && records(speaker).size() == 1);
        await("the client to draw the title", () -> mc().level.getBlockState(speaker).getValue(HaMediaPlayerBlock.PLAYING)
                && mc().font.drawnText().contains("Blues"));
        // The record's yaw is taken once; a later different yaw shows that it spins.
        float yaw = call(() -> records(speaker).get(0).getYRot());
        await("the record to spin", () -> records(speaker).stream().anyMatch(r -> r.getYRot() != yaw));
        report(KITCHEN, "playing", "{\"media_title\":\"Reggae\",\"volume_level\":0.5}");
        await("the client to draw the next title", () -> mc().font.drawnText().contains("Reggae"));

        // A sensor plate beside the speaker powers it while its input_boolean is on: each change presses play/pause.
        BlockPos sensor = place(ModBlocks.HA_SENSOR.get(), speaker.offset(1, 0, 0));
        bind(sensor, "screen.valdalor.ha_sensor", "input_boolean.guest_mode");
        // "on" powers the plate, and the test expects the speaker to pause, go dark and lose its
        // record.
        report("input_boolean.guest_mode", "on", "{}");
        await("redstone to pause", () -> state(KITCHEN).equals("paused") && !level().getBlockState(speaker).getValue(HaMediaPlayerBlock.PLAYING)
                && level().getBlockState(speaker).getLightEmission() == 0 && records(speaker).isEmpty());
        report("input_boolean.guest_mode", "off", "{}");
        await("redstone to play again", () -> state(KITCHEN).equals("playing") && records(speaker).size() == 1);

        // The record is saved with the world: after a restart the speaker goes on with it and spawns no second one.
        restart();
        // Waiting 20 ticks past load gives the speaker time to tick and, if it would, spawn a
        // second record.
        long loaded = call(() -> level().getGameTime());
        await("a second of the speaker's ticks", () -> level().getGameTime() > loaded + 20);
        assertEquals(1, call(() -> records(speaker).size()));
        await("the saved link to connect", () -> connected(player().getUUID()));
    }

    /** Waits until the open screen's last frame shows this text. */
    private static void shows(String text) {
        // This accepts any drawn string that contains the text, unlike an exact match.
        await("the screen to show " + text, () -> mc().font.drawnText().stream().anyMatch(s -> s.contains(text)));
    }

    /** Waits for the robot, which takes its time: 30 s. */
    private static void drives(String what, BooleanSupplier condition) {
        assertTrue(game.await(condition, 30_000), "timed out waiting for " + what);
    }

    /** Block displays whose cube centre lies within this distance of the dock's docked spot (facing north: 0.1875 toward it). */
    private static List<Entity> displays(BlockPos dock, double within) {
        // 0.3125 is 0.5 − 0.1875: the docked spot sits 0.1875 north of the block's centre.
        double x = dock.getX() + 0.5, z = dock.getZ() + 0.3125;
        // The search box is enlarged by 1 beyond the radius, because a display's position is its
        // corner, up to about a block from its centre.
        return level().getEntitiesOfClass(Entity.class, new AABB(dock).inflate(within + 1), e -> e.getType() == EntityType.BLOCK_DISPLAY
                && Math.hypot(centre(e)[0] - x, centre(e)[1] - z) <= within);
    }

    /** Centre of a block display's unit cube, which is drawn from its corner and turned by its yaw. */
    private static double[] centre(Entity display) {
        double yaw = Math.toRadians(display.getYRot());
        // This adds the corner-to-centre offset (0.5, 0.5) turned by the yaw. At yaw 0 the centre
        // is x + 0.5, z + 0.5; at yaw 90 it is x − 0.5, z + 0.5.
        return new double[] {display.getX() + 0.5 * (Math.cos(yaw) - Math.sin(yaw)), display.getZ() + 0.5 * (Math.sin(yaw) + Math.cos(yaw))};
    }

    /** Records the roaming robot's reach and step (see the track array in J44); false while there is not exactly one robot. */
    private static boolean follow(BlockPos dock, double[] track) {
        // Only block displays count, so the speaker's item display record is never taken for the
        // robot.
        List<Entity> robots = displays(dock, 7);
        if (robots.size() != 1) return false;
        double[] c = centre(robots.get(0));
        // track[2] is NaN until the first sample, so the first call records no step.
        if (!Double.isNaN(track[2])) track[1] = Math.max(track[1], Math.hypot(c[0] - track[2], c[1] - track[3]));
        track[2] = c[0];
        track[3] = c[1];
        // If the cell under the robot's centre is air, track[5] is set to 1 and stays at 1.
        if (level().getBlockState(BlockPos.containing(c[0], dock.getY() - 1, c[1])).isAir()) track[5] = 1;
        // Reach is the larger of the x and z distances from the dock's centre, which matches a
        // square roaming area.
        track[0] = Math.max(track[0], Math.max(Math.abs(c[0] - dock.getX() - 0.5), Math.abs(c[1] - dock.getZ() - 0.5)));
        return true;
    }

    private static List<Entity> records(BlockPos speaker) {
        // Records are item displays within half a block of the block above the speaker.
        return level().getEntitiesOfClass(Entity.class, new AABB(speaker.above()).inflate(0.5), e -> e.getType() == EntityType.ITEM_DISPLAY);
    }
}
