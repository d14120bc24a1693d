// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** Shape factories; coordinates are in blocks (Block.box takes sixteenths). */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape create(AABB box) {
        boolean flat = box.maxX - box.minX < 1.0E-7 || box.maxY - box.minY < 1.0E-7 || box.maxZ - box.minZ < 1.0E-7;
        return flat ? EMPTY : new VoxelShape(List.of(box));
    }

    /**
     * Appends the boxes as given, so overlapping or repeated boxes stay separate in toAabbs,
     * whereas Minecraft's Shapes.or merges the shapes into one combined voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape shape : others) boxes.addAll(shape.toAabbs());
        return new VoxelShape(boxes);
    }
}
