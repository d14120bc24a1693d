// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height);
    }
}
