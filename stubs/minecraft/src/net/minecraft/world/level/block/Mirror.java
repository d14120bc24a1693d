// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west. */
public enum Mirror {
    LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirrors a block facing this way. */
    public Rotation getRotation(Direction facing) {
        Direction.Axis axis = facing.getAxis();
        return this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
