// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    /** No world is drawn here, so the target holds only its clear colour. */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, target.width, target.height, false);
        image.fillRect(0, 0, target.width, target.height, target.clearColorABGR());
        return image;
    }
}
