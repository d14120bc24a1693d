// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** A point of view: position and rotation (yaw 0 looks south, positive pitch looks down). */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot(), 0.0F);
        setPosition(entity.getEyePosition());
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        float toRad = (float) (Math.PI / 180.0);
        rotation.rotationYXZ((float) Math.PI - yRot * toRad, -xRot * toRad, -roll * toRad);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vec3 getPosition() {
        return position;
    }
}
