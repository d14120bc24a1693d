// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionf rotation) {
        poses.peek().pose.rotate(rotation);
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(poses.peek().pose)));
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without pushPose");
        }
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    /**
     * Holds only the pose matrix, whereas Minecraft's Pose also keeps a normal matrix that scale
     * and mulPose update.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
