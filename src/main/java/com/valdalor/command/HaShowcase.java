package com.valdalor.command;

import com.valdalor.block.HaCameraBlock;
import com.valdalor.block.HaMediaPlayerBlock;
import com.valdalor.registry.ModBlocks;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * {@code /ha showcase}: builds a grid of every block form next to the invoking player,
 * one row per form and one column per horizontal facing.
 */
final class HaShowcase {
    private HaShowcase() {}

    /**
     * Slot pitch. Each form sits at index × 3 + 1 on its axis, which leaves two blocks between
     * neighbours for supports.
     */
    private static final int SPACING = 3;

    /** One showcase row; the labels are echoed to the chat in row order. */
    private record Row(String label, Block block, UnaryOperator<BlockState> state) {}

    /**
     * Column order: column c always uses FACINGS[c].
     */
    private static final Direction[] FACINGS = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * This order sets both the row index in build and the legend numbering. The list is rebuilt on
     * every call, so the two stay in step only while this list is fixed.
     */
    private static List<Row> rows() {
        UnaryOperator<BlockState> same = s -> s;
        return List.of(
            new Row("Home Server", ModBlocks.HA_SERVER.get(), same),
            new Row("Light switch", ModBlocks.HA_LIGHT_SWITCH.get(), same),
            new Row("Controller", ModBlocks.HA_CONTROLLER.get(), same),
            new Row("Sensor screen (floor)", ModBlocks.HA_SENSOR_SCREEN.get(),
                    s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)),
            new Row("Sensor screen (wall)", ModBlocks.HA_SENSOR_SCREEN.get(),
                    s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)),
            new Row("Sensor, signal 4", ModBlocks.HA_SENSOR.get(),
                    s -> s.setValue(BlockStateProperties.POWER, 4)),
            new Row("Sensor, signal 15", ModBlocks.HA_SENSOR.get(),
                    s -> s.setValue(BlockStateProperties.POWER, 15)),
            new Row("Motion sensor (wall)", ModBlocks.HA_MOTION_SENSOR.get(),
                    s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)),
            new Row("Motion sensor (wall, triggered)", ModBlocks.HA_MOTION_SENSOR.get(),
                    s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                            .setValue(BlockStateProperties.POWERED, true)),
            // FLOOR = the stand (sits on the surface); wall = mounted.
            new Row("Motion sensor (stand)", ModBlocks.HA_MOTION_SENSOR.get(),
                    s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)),
            new Row("Thermostat", ModBlocks.HA_THERMOSTAT.get(), same),
            new Row("Action", ModBlocks.HA_ACTION.get(), same),
            new Row("Action, pressed", ModBlocks.HA_ACTION.get(),
                    s -> s.setValue(BlockStateProperties.LIT, true)),
            new Row("Cover, closed", ModBlocks.HA_COVER.get(),
                    s -> s.setValue(BlockStateProperties.OPEN, false)),
            new Row("Cover, open", ModBlocks.HA_COVER.get(),
                    s -> s.setValue(BlockStateProperties.OPEN, true)),
            new Row("Media player", ModBlocks.HA_MEDIA_PLAYER.get(),
                    s -> s.setValue(HaMediaPlayerBlock.PLAYING, false)),
            new Row("Media player, playing", ModBlocks.HA_MEDIA_PLAYER.get(),
                    s -> s.setValue(HaMediaPlayerBlock.PLAYING, true)),
            new Row("Vacuum dock", ModBlocks.HA_VACUUM_DOCK.get(), same),
            new Row("Camera", ModBlocks.HA_CAMERA.get(), same),
            new Row("Camera (stand)", ModBlocks.HA_CAMERA.get(),
                    s -> s.setValue(HaCameraBlock.HAS_STAND, true)));
    }

    /**
     * Clears a grid area next to the player on a smooth-stone floor, places every row in all
     * four facings, and returns how many forms were placed.
     */
    static int build(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The grid starts 3 blocks along +X and +Z from the player's feet, at the same height.
        BlockPos origin = player.blockPosition().offset(
                SPACING, 0, SPACING);
        List<Row> rows = rows();
        // With 4 facings and 20 rows this gives width 13 and depth 61. The clearing loops add one
        // block of margin on every side, so they cover 15 × 63 columns.
        int width = FACINGS.length * SPACING + 1;
        int depth = rows.size() * SPACING + 1;

        // Clear and floor first: if a placement silently fails (missing attachment, blocked
        // spot) the slot shows as air/floor instead of keeping whatever stood there before.
        for (int x = -1; x <= width; x++) {
            for (int z = -1; z <= depth; z++) {
                // Floor at y −1, air at y 0..4. UPDATE_CLIENTS only, so clearing sends no
                // neighbour updates.
                level.setBlock(origin.offset(x, -1, z), Blocks.SMOOTH_STONE.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
                for (int y = 0; y <= 4; y++) {
                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
            }
        }

        int placed = 0;
        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            for (int c = 0; c < FACINGS.length; c++) {
                // Slot for row r and column c; e.g. r = 2, c = 3 lands at origin + (10, 0, 7).
                BlockPos pos = origin.offset(c * SPACING + 1, 0, r * SPACING + 1);
                Direction facing = FACINGS[c];
                BlockState state = row.block().defaultBlockState();
                // Facing is set before the row's tweak, so the tweak can still override it. A
                // block with neither facing property looks the same in all four columns.
                if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
                } else if (state.hasProperty(HaCameraBlock.FACING)) {
                    state = state.setValue(HaCameraBlock.FACING, facing);
                }
                state = row.state().apply(state);
                // Forms that can't survive on their own get a stone-brick support behind them.
                if (!state.canSurvive(level, pos)) {
                    // The support goes on the side opposite the facing, two blocks high. With
                    // spacing 3 it lands at offset 3c or 3c + 2, which is inside the cleared area
                    // and never another slot.
                    BlockPos behind = pos.relative(facing.getOpposite());
                    level.setBlock(behind, Blocks.STONE_BRICKS.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                    level.setBlock(behind.above(), Blocks.STONE_BRICKS.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
                // Place with full updates, then let the block run its placement hook as if
                // the player had placed it.
                level.setBlock(pos, state, Block.UPDATE_ALL);
                // Runs the block's placement hook with the invoking player as placer and an empty
                // stack.
                row.block().setPlacedBy(level, pos, state, player, ItemStack.EMPTY);
                // Counts every slot whether or not setBlock took effect, so build always returns
                // rows × 4, here 80.
                placed++;
            }
        }
        return placed;
    }

    /**
     * Labels come from a fresh rows() list, in the same order build uses.
     */
    static List<String> legend() {
        return rows().stream().map(Row::label).toList();
    }
}
