// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.blaze3d.platform;

import java.util.Arrays;

/** An image held as an int array, one ABGR-packed pixel each (red in the low byte). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The format and useCalloc arguments are ignored. Pixels always live on the Java heap and
     * start zeroed, whereas Minecraft allocates native memory that is cleared only when useCalloc
     * is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        index(x, y);
        index(x + w - 1, y + h - 1);
        for (int row = y; row < y + h; row++) {
            Arrays.fill(pixels(), row * width + x, row * width + x + w, abgr);
        }
    }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image sizes differ");
        }
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] pixels() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    public enum Format { RGBA }
}
