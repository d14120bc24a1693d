// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.blaze3d.pipeline;

/** A draw target: only its size and clear colour are kept, since nothing is drawn here. */
public abstract class RenderTarget {
    public int width;
    public int height;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void destroyBuffers() {
    }

    /** Stand-in addition: the clear colour packed like NativeImage pixels (ABGR, red in the low byte). */
    public int clearColorABGR() {
        int r = Math.round(clearChannels[0] * 255.0F);
        int g = Math.round(clearChannels[1] * 255.0F);
        int b = Math.round(clearChannels[2] * 255.0F);
        int a = Math.round(clearChannels[3] * 255.0F);
        return a << 24 | b << 16 | g << 8 | r;
    }
}
