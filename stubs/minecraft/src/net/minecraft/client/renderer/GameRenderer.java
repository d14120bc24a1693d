// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

public class GameRenderer {
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
    }

    public float getDepthFar() {
        return 256.0F;
    }

    public void resetProjectionMatrix(Matrix4f projection) {
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }
}
