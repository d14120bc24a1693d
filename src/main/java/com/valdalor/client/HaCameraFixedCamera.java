package com.valdalor.client;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/**
 * Standalone {@link Camera} used to render the level from an arbitrary point of view. Its position
 * and rotation are set by hand via {@link #set(BlockGetter, Entity, Vec3, float, float, float)}.
 */
public class HaCameraFixedCamera extends Camera {

    /** Runs {@link Camera#setup} with the given anchor entity, then replaces the derived position
     * and rotation with the exact pose given. */
    public void set(BlockGetter level, Entity anchorEntity, Vec3 position, float yaw, float pitch, float partialTick) {
        // setup runs first to fill the level and entity state. The position and rotation set next
        // overwrite what it derived from the anchor. Roll is always zero.
        this.setup(level, anchorEntity, true, false, partialTick);
        this.setPosition(position);
        this.setRotation(yaw, pitch, 0.0F);
    }
}
