package com.valdalor.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shape helpers shared by the mod's blocks: boxes in pixels, and one shape turned to each
 * horizontal facing.
 */
public final class HaShapes {
    private HaShapes() {}

    /** A box in sixteenths of a block, as {@link Block#box}; half pixels such as 14.5 are allowed. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Block.box(x1, y1, z1, x2, y2, z2);
    }

    /**
     * The shape for every horizontal facing, built from the NORTH one. Each step turns it a
     * quarter clockwise seen from above, about the block centre: a part against the south edge
     * for NORTH lies against the west edge for EAST, the north edge for SOUTH and the east edge
     * for WEST.
     */
    public static Map<Direction, VoxelShape> horizontal(VoxelShape north) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        Direction facing = Direction.NORTH;
        VoxelShape shape = north;
        for (int i = 0; i < 4; i++) {
            shapes.put(facing, shape);
            shape = turnClockwise(shape);
            facing = facing.getClockWise();
        }
        return shapes;
    }

    private static VoxelShape turnClockwise(VoxelShape shape) {
        VoxelShape turned = null;
        for (AABB box : shape.toAabbs()) {
            // (x, z) becomes (1 - z, x), so the north edge (z = 0) ends up on the east edge (x = 1).
            VoxelShape part = Shapes.create(new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX));
            turned = turned == null ? part : Shapes.or(turned, part);
        }
        // An empty shape has no boxes and stays empty in every direction.
        return turned == null ? shape : turned;
    }
}
