// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Vertex sink; nothing is drawn here, so every call is accepted and ignored. */
public interface VertexConsumer {
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int packedLight) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
