// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** No world is drawn here; the calls are accepted, and the last projection is kept so a run can read it. */
public class LevelRenderer {
    private Matrix4f lastProjection;

    public void prepareCullFrustum(Vec3 cameraPos, Matrix4f view, Matrix4f projection) {
    }

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f view, Matrix4f projection) {
        lastProjection = new Matrix4f(projection);
    }

    public Matrix4f lastProjection() {
        return lastProjection;
    }
}
