// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f view, Matrix4f projection) {
    }

    public void prepare(double camX, double camY, double camZ) {
    }
}
