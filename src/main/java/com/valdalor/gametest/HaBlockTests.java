/*
 * Game tests that build a small stone arena in an empty template and check the mod's blocks:
 * placing and breaking them, their drops, facing and joining, block-entity save and load round
 * trips, recipes, loot tables, entity binding and live-state updates. layFloor and raiseSouthWall
 * build the arena first, player supplies a creative mock player standing on the floor, and place
 * drives the item's own useOn so that the blocks' placement logic runs. The binding test fills the
 * player's connection entity cache before any bind call. Tests that reuse one spot destroy each
 * block before placing the next.
 */
package com.valdalor.gametest;

import com.valdalor.block.HaSensorScreenBlock;
import com.valdalor.block.entity.HaBindable;
import com.valdalor.block.entity.HaLive;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.HaEntity;
import com.valdalor.registry.ModBlocks;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests every block in the mod: placing it, breaking it, crafting it and what happens to the
 * block entities that back them.
 */
@GameTestHolder("valdalor")
@PrefixGameTestTemplate(false)
public class HaBlockTests {

    private static final String ARENA = "empty";

    /** Every block the player can place. */
    private static List<Supplier<? extends Block>> placeableBlocks() {
        // The order here is the order the loops test in, and the suppliers are only resolved with
        // get inside a running test. RECIPES lists the same twelve names but is kept separately,
        // so a new block needs an entry in both lists to be fully covered.
        return List.of(
                ModBlocks.HA_SERVER,
                ModBlocks.HA_LIGHT_SWITCH,
                ModBlocks.HA_CONTROLLER,
                ModBlocks.HA_SENSOR_SCREEN,
                ModBlocks.HA_SENSOR,
                ModBlocks.HA_MOTION_SENSOR,
                ModBlocks.HA_COVER,
                ModBlocks.HA_THERMOSTAT,
                ModBlocks.HA_ACTION,
                ModBlocks.HA_CAMERA,
                ModBlocks.HA_VACUUM_DOCK,
                ModBlocks.HA_MEDIA_PLAYER);
    }

    /**
     * These are recipe paths under the "valdalor" namespace, one for each of the twelve placeable
     * blocks.
     */
    private static final List<String> RECIPES = List.of("ha_server", "ha_light_switch", "ha_controller",
            "ha_sensor_screen", "ha_sensor", "ha_motion_sensor", "ha_action", "ha_thermostat",
            "ha_cover", "ha_media_player", "ha_vacuum_dock", "ha_camera");

    /** A 5x5 stone floor at relative y=0. */
    private static void layFloor(GameTestHelper helper) {
        // Covers relative x and z from 0 to 4 at y=0, so any block placed at y=1 inside the arena
        // has solid ground below it.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    /** A wall against the south side for blocks that must hang on a wall. */
    private static void raiseSouthWall(GameTestHelper helper) {
        // Fills z=4 from y=1 to 4. A block at z=3 then has stone directly to its south, which lets
        // wall-mounted blocks attach there.
        for (int x = 0; x < 5; x++) {
            for (int y = 1; y <= 4; y++) {
                helper.setBlock(new BlockPos(x, y, 4), Blocks.STONE);
            }
        }
    }

    /**
     * Puts the block the way a player would when they use the item on the given face of
     * {@code clicked}. Using the item keeps the direction-dependant placement logic involved.
     */
    private static InteractionResult place(GameTestHelper helper, Player player, Block block,
                                           BlockPos clicked, Direction face) {
        // BlockHitResult and UseOnContext work in world coordinates, so the test-relative position
        // is converted first.
        BlockPos abs = helper.absolutePos(clicked);
        ItemStack stack = new ItemStack(block.asItem());
        // Aims at the middle of the clicked face: the centre of the block moved half a block
        // outward. For face UP on a block whose absolute y is 60, the hit y is 60.5 + 0.5 = 61.0,
        // which is its top surface.
        Vec3 hit = Vec3.atCenterOf(abs).relative(face, 0.5);
        // A fresh one-item stack is built on every call, so repeated placements never run out of
        // items. consumesAction() on the result is what the callers treat as a successful
        // placement.
        return stack.useOn(new UseOnContext(helper.getLevel(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(hit, face, abs, false)));
    }

    private static Player player(GameTestHelper helper) {
        // Creative mode, so using an item does not depend on the player having survival resources.
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        // Relative (2.5, 1, 0.5) stands the player on the floor, centred on x at the north edge.
        // Placement that depends on facing reads this player's position and rotation.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1, 0.5)));
        return player;
    }

    private static List<ItemEntity> dropsNear(GameTestHelper helper, BlockPos relative, Block block) {
        // The search box is the block's unit cube grown by 3 on every side, 7x7x7 in all. Only
        // stacks of this block's own item count, so items dropped by other blocks are ignored.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(relative)).inflate(3),
                e -> e.getItem().is(block.asItem()));
    }

    // ---------------------------------------------------------------------
    // Placing, breaking and dropping
    // ---------------------------------------------------------------------

    @GameTest(template = ARENA)
    public static void everyBlockCanBePlacedAndDropsItselfWhenBroken(GameTestHelper helper) {
        layFloor(helper);
        raiseSouthWall(helper);
        Player player = player(helper);

        // On the floor and right against the south wall, so blocks that need ground and blocks
        // that need a wall can both stay here.
        BlockPos spot = new BlockPos(2, 1, 3);
        for (Supplier<? extends Block> supplier : placeableBlocks()) {
            Block block = supplier.get();
            // Clicking the top face of the floor block below puts the new block at spot.
            InteractionResult result = place(helper, player, block, spot.below(), Direction.UP);
            helper.assertTrue(result.consumesAction(), block + " could not be placed");
            // Checking the state after placement also catches a block that was placed and then
            // removed itself because it could not survive there.
            helper.assertBlockState(spot, state -> state.is(block),
                    () -> block + " was not placed (or popped off again)");

            // Players pick blocks up in survival: a missing loot table silently eats the block.
            helper.getLevel().destroyBlock(helper.absolutePos(spot), true);
            // Called again after this check so every drop found is discarded, which clears the
            // area before the next block is tried at the same spot.
            helper.assertTrue(!dropsNear(helper, spot, block).isEmpty(),
                    block + " dropped nothing when broken (missing loot table?)");
            for (ItemEntity drop : dropsNear(helper, spot, block)) {
                drop.discard();
            }
        }
        // Reached only if all twelve blocks pass; any failed assert throws and ends the test
        // early.
        helper.succeed();
    }

    @GameTest(template = ARENA)
    public static void mediaPlayerNeedsASurfaceToStandOn(GameTestHelper helper) {
        layFloor(helper);
        Player player = player(helper);

        // Something that would not stay put must not survive (so placing one is refused).
        BlockPos floating = new BlockPos(2, 3, 2);
        // Makes sure the position below floating is air, so the speaker has nothing underneath to
        // stand on.
        helper.setBlock(floating.below(), Blocks.AIR);
        BlockState onAir = ModBlocks.HA_MEDIA_PLAYER.get().defaultBlockState();
        // canSurvive is asked directly on the default state, without placing anything, at a
        // position with air below.
        helper.assertTrue(!onAir.canSurvive(helper.getLevel(), helper.absolutePos(floating)),
                "a speaker should not survive in mid-air");

        // Clears the target cell on the floor so the placement below goes into an empty space.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.AIR);
        // Clicking the top of the floor at y=0 puts the speaker at (2,1,2), resting on stone.
        InteractionResult result = place(helper, player, ModBlocks.HA_MEDIA_PLAYER.get(), new BlockPos(2, 0, 2), Direction.UP);
        helper.assertTrue(result.consumesAction(), "the speaker could not be placed on the floor");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Blocks joining together
    // ---------------------------------------------------------------------

    @GameTest(template = ARENA)
    public static void touchingSensorScreensJoinIntoOneDisplay(GameTestHelper helper) {
        layFloor(helper);
        raiseSouthWall(helper);
        Player player = player(helper);
        Block screen = ModBlocks.HA_SENSOR_SCREEN.get();

        // Three screens on the wall: a and b side by side, c above a.
        BlockPos a = new BlockPos(1, 2, 3);
        BlockPos b = new BlockPos(2, 2, 3);
        BlockPos c = new BlockPos(1, 3, 3);
        // Each screen is placed by clicking the north face of the wall block directly behind it,
        // so all three land in the z=3 row facing away from the wall.
        helper.assertTrue(place(helper, player, screen, a.south(), Direction.NORTH).consumesAction(), "first screen not placed");
        helper.assertTrue(place(helper, player, screen, b.south(), Direction.NORTH).consumesAction(), "second screen not placed");
        helper.assertTrue(place(helper, player, screen, c.south(), Direction.NORTH).consumesAction(), "third screen not placed");

        helper.assertBlockState(a, s -> s.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.WALL,
                () -> "screen should hang on the wall");
        // b sits at x+1 from a. The asserts show that, on this wall, a reports that neighbour as
        // JOIN_LEFT and b reports a as JOIN_RIGHT.
        helper.assertBlockProperty(a, HaSensorScreenBlock.JOIN_LEFT, true);
        helper.assertBlockProperty(b, HaSensorScreenBlock.JOIN_RIGHT, true);
        // c is directly above a, so the vertical pair links both ways: a joins up and c joins
        // down.
        helper.assertBlockProperty(a, HaSensorScreenBlock.JOIN_UP, true);
        helper.assertBlockProperty(c, HaSensorScreenBlock.JOIN_DOWN, true);
        // The cell at x+1 beside c is empty. b touches c only diagonally, so c must not join
        // toward it.
        helper.assertBlockProperty(c, HaSensorScreenBlock.JOIN_LEFT, false);

        // Take one away and the group must let go of it after its neighbour reacts.
        helper.destroyBlock(b);
        // Waits two ticks so the neighbour update caused by removing b can change a's state before
        // it is checked.
        helper.runAfterDelay(2, () -> {
            helper.assertBlockProperty(a, HaSensorScreenBlock.JOIN_LEFT, false);
            helper.succeed();
        });
    }

    // ---------------------------------------------------------------------
    // Facing the player
    // ---------------------------------------------------------------------

    @GameTest(template = ARENA)
    public static void coverAndControllerFaceTheirPlayer(GameTestHelper helper) {
        layFloor(helper);
        Player player = player(helper);
        // yRot 180 makes the player look north, so a block facing them faces south.
        player.setYRot(180);

        // Both blocks are placed on the floor at y=1, with x 1 and 3, by clicking the top of the
        // stone below.
        helper.assertTrue(place(helper, player, ModBlocks.HA_COVER.get(), new BlockPos(1, 0, 2), Direction.UP)
                .consumesAction(), "cover not placed");
        helper.assertTrue(place(helper, player, ModBlocks.HA_CONTROLLER.get(), new BlockPos(3, 0, 2), Direction.UP)
                .consumesAction(), "controller not placed");

        // Both blocks must report SOUTH, the direction facing back toward a player who is looking
        // north.
        helper.assertBlockProperty(new BlockPos(1, 1, 2), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        helper.assertBlockProperty(new BlockPos(3, 1, 2), BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Saving, loading and crafting
    // ---------------------------------------------------------------------

    @GameTest(template = ARENA)
    public static void sensorScreenSettingsSurviveSavingAndLoading(GameTestHelper helper) {
        layFloor(helper);
        Player player = player(helper);
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.assertTrue(place(helper, player, ModBlocks.HA_SENSOR_SCREEN.get(), pos.below(), Direction.UP)
                .consumesAction(), "screen not placed");

        BlockEntity be = helper.getBlockEntity(pos);
        helper.assertTrue(be instanceof HaSensorScreenBlockEntity, "no screen block entity");
        HaSensorScreenBlockEntity screen = (HaSensorScreenBlockEntity) be;
        // Every field is moved away from DEFAULT, so losing any one of them would break the
        // equality check after loading.
        ScreenSettings custom = ScreenSettings.DEFAULT.withNameScale(10).withValueScale(1000)
                .withShowGraph(true).withGraphStyle(1).withAlertMode(1).withAlertValue(30.0f);
        screen.applySettings(custom);

        // Save the block the way the world does, then load it back.
        RegistryAccess registries = helper.getLevel().registryAccess();
        // The full-metadata form includes the block entity's type id and position, which
        // loadStatic needs to rebuild the right class.
        CompoundTag saved = screen.saveWithFullMetadata(registries);
        // loadStatic builds a separate block entity from the tag. The one in the world is not
        // touched, so the comparison is against a true copy.
        BlockEntity copy = BlockEntity.loadStatic(helper.absolutePos(pos), helper.getBlockState(pos), saved, registries);

        // The pattern match also fails if loadStatic returned null or some other block entity
        // type.
        helper.assertTrue(copy instanceof HaSensorScreenBlockEntity loaded && loaded.getSettings().equals(custom),
                "the display settings were lost when the block was saved and loaded");
        helper.succeed();
    }

    @GameTest(template = ARENA)
    public static void thermostatKeepsItsLastReadingThroughSaving(GameTestHelper helper) {
        layFloor(helper);
        raiseSouthWall(helper);
        Player player = player(helper);
        BlockPos pos = new BlockPos(2, 1, 3);
        helper.assertTrue(place(helper, player, ModBlocks.HA_THERMOSTAT.get(), pos.below(), Direction.UP)
                .consumesAction(), "thermostat not placed");

        // A direct cast: if the block entity is of another type, the ClassCastException fails the
        // test.
        HaThermostatBlockEntity thermostat = (HaThermostatBlockEntity) helper.getBlockEntity(pos);
        var reading = new HaEntity("climate.living_room", "climate", "Living room", "heat",
                Map.of("current_temperature", 21.5, "temperature", 22.0, "hvac_action", "heating"));
        thermostat.applyRemoteState(reading);
        // The block keeps temperatures as whole tenths, so 21.5 must read back as 215 and the 22.0
        // target as 220.
        helper.assertTrue(thermostat.getCurrentTempX10() == 215 && thermostat.getTargetTempX10() == 220, "reading was not stored");

        RegistryAccess registries = helper.getLevel().registryAccess();
        CompoundTag saved = thermostat.saveWithFullMetadata(registries);
        BlockEntity copy = BlockEntity.loadStatic(helper.absolutePos(pos), helper.getBlockState(pos), saved, registries);
        // After loading, only the current temperature and the hvac action are checked; the target
        // temperature is checked before saving only.
        helper.assertTrue(copy instanceof HaThermostatBlockEntity t
                        && t.getCurrentTempX10() == 215 && "heating".equals(t.getHvacAction()),
                "the thermostat forgot its reading when saved and loaded");
        helper.succeed();
    }

    @GameTest(template = ARENA)
    public static void everyBlockHasACraftingRecipeAndTheServerNeedsDiamonds(GameTestHelper helper) {
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        for (String name : RECIPES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("valdalor", name);
            // byKey returns an empty Optional for an unknown id, which turns into a failure
            // message that names the missing recipe.
            helper.assertTrue(recipes.byKey(id).isPresent(), "missing crafting recipe " + id);
        }

        // The loop above has already asserted that this recipe exists, so orElseThrow is reached
        // only with a recipe present.
        Recipe<?> server = recipes.byKey(ResourceLocation.fromNamespaceAndPath("valdalor", "ha_server"))
                .orElseThrow().value();
        // Each ingredient is tested against a single diamond stack; any one slot that accepts
        // diamonds is enough.
        boolean usesDiamond = server.getIngredients().stream()
                .anyMatch(i -> i.test(new ItemStack(Items.DIAMOND)));
        helper.assertTrue(usesDiamond, "the Home Server should need diamonds");
        helper.succeed();
    }

    @GameTest(template = ARENA)
    public static void everyBlockHasALootTable(GameTestHelper helper) {
        // Loot tables live in the server's reloadable registries, not in the level itself.
        var lootTables = helper.getLevel().getServer().reloadableRegistries();
        for (Supplier<? extends Block> supplier : placeableBlocks()) {
            Block block = supplier.get();
            ResourceKey<LootTable> key = block.getLootTable();
            // getLootTable hands back LootTable.EMPTY for a key it does not know, so a reference
            // check against EMPTY finds blocks that have no table.
            helper.assertTrue(lootTables.getLootTable(key) != LootTable.EMPTY,
                    block + " has no loot table (" + key.location() + ")");
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Picking the entity: exposure, domain and value type
    // ---------------------------------------------------------------------

    private static HaEntity entity(String id, String state) {
        // Uses the id as the display name too, takes the domain from HaEntity.domainOf, and has no
        // attributes. Only the id and the state vary between test entities.
        return new HaEntity(id, HaEntity.domainOf(id), id, state, Map.of());
    }

    private static void expectBound(GameTestHelper helper, HaBindable block, UUID player,
                                    String entityId, BindOptions options) {
        // bind returns null on success and an error message otherwise, so the message can be put
        // into the failure text.
        String error = block.bind(player, entityId, options);
        helper.assertTrue(error == null, "binding " + entityId + " should have worked but said: " + error);
        helper.assertTrue(entityId.equals(block.getBoundEntityId()), "the block should now be bound to " + entityId);
    }

    private static void expectRejected(GameTestHelper helper, HaBindable block, UUID player,
                                       String entityId, BindOptions options, String why) {
        // Read before the attempt and compared with Objects.equals, because a block that has never
        // been bound can report null.
        String before = block.getBoundEntityId();
        String error = block.bind(player, entityId, options);
        helper.assertTrue(error != null, entityId + " should have been rejected (" + why + ")");
        helper.assertTrue(Objects.equals(before, block.getBoundEntityId()),
                "a rejected bind must leave the old binding alone");
    }

    @GameTest(template = ARENA)
    public static void everyBindableBlockAcceptsItsEntitiesAndRejectsOthers(GameTestHelper helper) {
        layFloor(helper);
        raiseSouthWall(helper);
        Player player = player(helper);
        UUID id = player.getUUID();

        // Fill the connection's entity cache as if the server had sent these states.
        Map<String, HaEntity> cache =
                HaConnectionManager.getOrCreateConnection(id).entityCache();
        for (HaEntity e : List.of(
                entity("light.kitchen", "on"),
                entity("climate.living_room", "heat"),
                entity("cover.garage", "closed"),
                entity("vacuum.robot", "docked"),
                entity("media_player.living_room", "idle"),
                entity("sensor.temperature", "21.5"),
                entity("sensor.mode", "eco"),
                entity("binary_sensor.door", "off"),
                entity("script.movie_night", "off"),
                entity("input_boolean.me_online", "off"))) {
            // Keyed by entity id, so each id appears once in the cache.
            cache.put(e.entityId(), e);
        }
        BindOptions plain = BindOptions.DEFAULT;
        BlockPos spot = new BlockPos(2, 1, 3);

        // Every one-purpose block accepts only its own kind of entity.
        record Case(Block block, String right, String wrong) {}
        // One block at a time goes to the same spot. Each case is tried against the wrong domain,
        // an id that is not in the cache, and a stranger's UUID before the correct bind.
        for (Case c : List.of(
                new Case(ModBlocks.HA_LIGHT_SWITCH.get(), "light.kitchen", "climate.living_room"),
                new Case(ModBlocks.HA_THERMOSTAT.get(), "climate.living_room", "light.kitchen"),
                new Case(ModBlocks.HA_COVER.get(), "cover.garage", "light.kitchen"),
                new Case(ModBlocks.HA_VACUUM_DOCK.get(), "vacuum.robot", "light.kitchen"),
                new Case(ModBlocks.HA_MEDIA_PLAYER.get(), "media_player.living_room", "light.kitchen"))) {
            helper.assertTrue(place(helper, player, c.block(), spot.below(), Direction.UP).consumesAction(),
                    c.block() + " not placed");
            HaBindable bindable = (HaBindable) helper.getBlockEntity(spot);
            expectRejected(helper, bindable, id, c.wrong(), plain, "wrong kind of entity for " + c.block());
            // This id was never put into the cache above, so the block cannot find it.
            expectRejected(helper, bindable, id, "light.not_exposed", plain, "not exposed to ValdaLor");
            // A fresh random UUID stands for a player whose connection this test never created.
            expectRejected(helper, bindable, UUID.randomUUID(), c.right(), plain,
                    "this player has no Home Assistant connection");
            // The successful bind comes last, so each rejection above is checked against an
            // unbound block.
            expectBound(helper, bindable, id, c.right(), plain);
            // Removing the block frees the spot for the next case.
            helper.destroyBlock(spot);
        }

        // The sensor block takes numeric or on/off states and needs a valid range.
        helper.assertTrue(place(helper, player, ModBlocks.HA_SENSOR.get(), spot.below(), Direction.UP)
                .consumesAction(), "sensor not placed");
        HaBindable sensor = (HaBindable) helper.getBlockEntity(spot);
        // The state "eco" is cached for this id, so the rejection comes from its value and not
        // from a missing entity.
        expectRejected(helper, sensor, id, "sensor.mode", new BindOptions(0, 40, false),
                "its state 'eco' is neither a number nor on/off");
        // A range of 5 to 5 is empty; min must be strictly below max.
        expectRejected(helper, sensor, id, "sensor.temperature", new BindOptions(5, 5, false), "min must be below max");
        // The range 10 to 40 is checked against currentOptions right after this bind succeeds.
        expectBound(helper, sensor, id, "sensor.temperature", new BindOptions(10, 40, false));
        helper.assertTrue(sensor.currentOptions().min() == 10.0 && sensor.currentOptions().max() == 40.0,
                "the range should be remembered");
        // An on/off binary sensor is accepted too.
        expectBound(helper, sensor, id, "binary_sensor.door", plain);
        helper.destroyBlock(spot);

        // Redstone mode fires scripts but not climate entities; presence mode needs an input_boolean helper.
        helper.assertTrue(place(helper, player, ModBlocks.HA_ACTION.get(), spot.below(), Direction.UP)
                .consumesAction(), "action not placed");
        HaBindable action = (HaBindable) helper.getBlockEntity(spot);
        // The third argument switches on presence mode, which currentOptions reports as
        // useOwnPresence.
        BindOptions presence = new BindOptions(0, 100, true);
        expectRejected(helper, action, id, "light.kitchen", new BindOptions(0, 100, true),
                "presence mode only binds input_boolean helpers");
        // plain leaves presence mode off, which is the redstone mode the test names.
        expectRejected(helper, action, id, "climate.living_room", plain, "redstone mode cannot fire a climate entity");
        expectBound(helper, action, id, "script.movie_night", plain);
        helper.assertTrue(!action.currentOptions().useOwnPresence(), "redstone mode should be remembered");
        // Moving the same block from the script to the input_boolean also flips the remembered
        // mode from redstone to presence.
        expectBound(helper, action, id, "input_boolean.me_online", presence);
        helper.assertTrue(action.currentOptions().useOwnPresence(), "presence mode should be remembered");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // The world knowing what Home Assistant knows: live blocks
    // ---------------------------------------------------------------------

    /** A cover block follows the open or closed state Home Assistant reports. */
    @GameTest(template = ARENA)
    public static void coverFollowsLiveStateFromHomeAssistant(GameTestHelper helper) {
        layFloor(helper);
        Player player = player(helper);
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.assertTrue(place(helper, player, ModBlocks.HA_COVER.get(), pos.below(), Direction.UP).consumesAction(),
                "cover not placed");

        // The test cannot wait for a server connection, so it speaks to the block directly.
        BlockEntity be = helper.getBlockEntity(pos);
        helper.assertTrue(be instanceof HaLive, "the cover must follow live state");
        HaLive live = (HaLive) be;
        // The cover is never bound in this test, yet each state is applied to it and changes its
        // OPEN property straight away.
        live.applyRemoteState(new HaEntity("cover.blind", "cover", "Blind", "open", Map.of()));
        helper.assertBlockProperty(pos, BlockStateProperties.OPEN, true);

        live.applyRemoteState(new HaEntity("cover.blind", "cover", "Blind", "closing", Map.of()));
        // "closing" counts as closed, so OPEN turns false even though the cover has not finished
        // moving.
        helper.assertBlockProperty(pos, BlockStateProperties.OPEN, false);

        // While moving, opening counts as open and closing as closed.
        live.applyRemoteState(new HaEntity("cover.blind", "cover", "Blind", "opening", Map.of()));
        // "opening" counts as open, so OPEN is true again.
        helper.assertBlockProperty(pos, BlockStateProperties.OPEN, true);
        helper.succeed();
    }

    @GameTest(template = ARENA)
    public static void everyLiveBlockEntityIsRegisteredAsLive(GameTestHelper helper) {
        layFloor(helper);
        raiseSouthWall(helper);
        Player player = player(helper);
        BlockPos pos = new BlockPos(2, 1, 3);
        // Eight blocks are required to be live. The server, motion sensor, action and camera
        // blocks are not in this list and are not checked here.
        for (Supplier<? extends Block> supplier : List.of(
                ModBlocks.HA_LIGHT_SWITCH, ModBlocks.HA_CONTROLLER, ModBlocks.HA_SENSOR_SCREEN,
                ModBlocks.HA_SENSOR, ModBlocks.HA_COVER, ModBlocks.HA_THERMOSTAT,
                ModBlocks.HA_VACUUM_DOCK, ModBlocks.HA_MEDIA_PLAYER)) {
            Block block = supplier.get();
            helper.assertTrue(place(helper, player, block, pos.below(), Direction.UP).consumesAction(),
                    block + " not placed");
            helper.assertTrue(helper.getBlockEntity(pos) instanceof HaLive,
                    block + " would never get live updates (not a HaLive)");
            // Passing false removes the block without drops, since only the block entity type
            // matters in this test.
            helper.getLevel().destroyBlock(helper.absolutePos(pos), false);
        }
        helper.succeed();
    }
}
