// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Matrix4f getProjectionMatrix(double fovDegrees) {
        RenderTarget target = minecraft.getMainRenderTarget();
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), (float) target.width / target.height, 0.05F, 256.0F);
    }

    public void resetProjectionMatrix(Matrix4f projection) {
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }
}
