package com.valdalor.client;

import com.valdalor.block.HaSensorScreenBlock;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Resolves a sensor screen's span inside its wall group.
 *
 * <p>The span is recomputed at most every {@link #SPAN_REFRESH_TICKS} ticks, after walking the
 * screen's joined group (right/left/up/down joins) via a breadth-first flood fill.
 *
 * <p>To keep exactly one lit rectangle per group, every unbound screen is assigned to a single
 * owner: the bound screen whose cell is nearest (Manhattan distance in (right, up) coordinates);
 * position breaks the remaining ties so the assignment is unique and every client computes the
 * same one. A bound screen always owns its own cell. An unbound screen that has an owner is
 * marked as absorbed.
 */
final class ScreenGroups {
    /** Upper bound on the number of cells collected by the flood fill. */
    private static final int MAX_GROUP_CELLS = 64;
    /** How often (game ticks) a span is recomputed: ~0.5 s. */
    private static final int SPAN_REFRESH_TICKS = 10;

    private ScreenGroups() {
    }

    /** One related screen cell: its position, its integer (right, up) grid coordinates and whether it is bound. */
    private record GroupCell(BlockPos pos, int right, int up, boolean bound) {
    }

    /**
     * Returns {@code be}'s span inside its wall group. A bound screen gets the bounding box of
     * every cell it owns, relative to itself; an unbound screen gets an empty span whose
     * {@code absorbed} flag tells whether some bound screen owns it. A {@code null} level leaves
     * the span untouched.
     */
    static HaSensorScreenBlockEntity.ScreenSpan spanOf(
            HaSensorScreenBlockEntity be, Direction facing, AttachFace face) {
        HaSensorScreenBlockEntity.ScreenSpan span = be.span;
        Level level = be.getLevel();
        if (level == null) {
            return span;
        }
        long now = level.getGameTime();
        // Long.MIN_VALUE means never computed. Requiring now >= computedAt forces a recompute if
        // game time has gone backwards. Example: computed at tick 100, the span is reused through
        // tick 109 and recomputed at 110.
        if (span.computedAt != Long.MIN_VALUE
                && now >= span.computedAt && now - span.computedAt < SPAN_REFRESH_TICKS) {
            return span;                       // computed recently enough
        }
        // Reset before the fill, so every return below starts from an empty, unabsorbed span.
        span.computedAt = now;
        span.absorbed = false;
        span.maxUp = 0;
        span.minUp = 0;
        span.maxRight = 0;
        span.minRight = 0;

        BlockPos origin = be.getBlockPos();
        Direction right = facing.getCounterClockWise();

        // Flood-fill the group's joined screen cells, bounded in size.
        Map<BlockPos, GroupCell> group = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The origin is (0, 0). A cell counts as bound when its bound entity id is non-null.
        group.put(origin, new GroupCell(origin, 0, 0, be.getBoundEntityId() != null));
        queue.add(origin);
        // Stops expanding once 64 cells are collected. Cells already queued stay in the group
        // without being expanded.
        while (!queue.isEmpty() && group.size() < MAX_GROUP_CELLS) {
            BlockPos cell = queue.poll();
            BlockState cellState = level.getBlockState(cell);
            // A cell whose block is no longer a screen block stays in the group but adds no
            // neighbours.
            if (!(cellState.getBlock() instanceof HaSensorScreenBlock)) {
                continue;
            }
            // Only step to neighbours this cell's joins say are joined.
            Object[][] sides = {
                    {HaSensorScreenBlock.JOIN_RIGHT, right},             // right
                    {HaSensorScreenBlock.JOIN_LEFT, right.getOpposite()}, // left
                    {HaSensorScreenBlock.JOIN_UP, Direction.UP},          // up
                    {HaSensorScreenBlock.JOIN_DOWN, Direction.DOWN},      // down
            };
            for (Object[] side : sides) {
                // Only the expanding cell's join flags are read; the neighbour's own flags are not
                // checked.
                if (!cellState.getValue((BooleanProperty) side[0])) {
                    continue;
                }
                BlockPos next = cell.relative((Direction) side[1]);
                if (group.containsKey(next)) {
                    continue;
                }
                if (!(level.getBlockEntity(next) instanceof HaSensorScreenBlockEntity other)) {
                    continue;
                }
                BlockPos delta = next.subtract(origin);
                // Projects the offset onto the right axis. Example: facing north gives right =
                // west (step x -1), so a cell 2 blocks to the west gets r = 2.
                int r = delta.getX() * right.getStepX() + delta.getZ() * right.getStepZ();
                group.put(next, new GroupCell(next, r, delta.getY(), other.getBoundEntityId() != null));
                queue.add(next);
            }
        }

        GroupCell self = group.get(origin);
        // Manhattan distance to every bound screen marks the nearest one as the owner; the
        // block-position tie-break makes the pick unique and identical on every client.
        Function<GroupCell, GroupCell> ownerOf = target -> {
            GroupCell best = null;
            int bestDist = Integer.MAX_VALUE;
            for (GroupCell candidate : group.values()) {
                if (!candidate.bound()) {
                    continue;
                }
                int dist = Math.abs(candidate.right() - target.right())
                        + Math.abs(candidate.up() - target.up());
                if (dist < bestDist
                        || (dist == bestDist && candidate.pos().asLong() < best.pos().asLong())) {
                    best = candidate;
                    bestDist = dist;
                }
            }
            // Null when the group holds no bound cell.
            return best;
        };

        if (!self.bound()) {
            // An unbound screen is absorbed whenever some bound screen in the group owns it.
            span.absorbed = ownerOf.apply(self) != null;
            return span;
        }
        // A bound screen spans the bounding box of itself and every unbound cell it owns.
        for (GroupCell cell : group.values()) {
            // Skips other bound cells and any unbound cell owned elsewhere. The identity test
            // works because every cell is the same record instance taken from the map.
            if ((cell.bound() ? cell != self : ownerOf.apply(cell) != self)) {
                continue;
            }
            // The bounds start at 0, so the box always includes the screen's own cell.
            span.minRight = Math.min(span.minRight, cell.right());
            span.maxRight = Math.max(span.maxRight, cell.right());
            span.minUp = Math.min(span.minUp, cell.up());
            span.maxUp = Math.max(span.maxUp, cell.up());
        }
        return span;
    }
}
