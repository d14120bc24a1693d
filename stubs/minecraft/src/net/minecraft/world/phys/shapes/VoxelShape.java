// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.phys.shapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block shape: a union of boxes in block-local coordinates (0..1). Built by Shapes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Largest coordinate along the axis (0 for an empty shape). */
    public double max(Direction.Axis axis) {
        double max = boxes.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return max;
    }

    /** The nearest hit of the segment from..to (world coordinates) on this shape placed at pos; null when missed. */
    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            AABB world = box.move(pos);
            if (world.contains(from)) return new BlockHitResult(from, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            var hit = world.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), face(world, hit.get()), pos, false);
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        return Math.abs(p.z - box.minZ) < e ? Direction.NORTH : Direction.SOUTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
