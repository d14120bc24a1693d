package com.valdalor.client;

import com.valdalor.ValdaLorMod;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Client-side store of the camera pictures pushed to screen blocks, keyed by block and decoded
 * into dynamic textures. Decoding is done with LWJGL's STBImage.
 *
 * <p>Pictures of unchanged size are replaced in place: a push rewrites the existing texture's
 * pixels instead of creating a new one. Textures nobody has used for 30 seconds are released.
 */
public final class HaScreenImages {

    /**
     * Static-only holder; never instantiated.
     */
    private HaScreenImages() {
    }

    /** Idle time after which a picture's texture is released. */
    private static final long KEEP_MILLIS = 30_000;

    /** One block's latest picture: its GPU texture and the size sampling needs. */
    public static final class Image {
        public final ResourceLocation location;
        public final int width;
        public final int height;
        /** Reused while the picture size stays the same. */
        final DynamicTexture texture;
        /**
         * Refreshed by both get and update; prune compares against it.
         */
        long lastUsedMillis;

        Image(ResourceLocation location, DynamicTexture texture, int width, int height) {
            this.location = location;
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.lastUsedMillis = System.currentTimeMillis();
        }
    }

    private static final Map<BlockPos, Image> IMAGES = new HashMap<>();
    private static long lastPrune;
    /**
     * Set by the first failure so later ones log at debug level only.
     */
    private static boolean warnedAboutDecoding;

    /** Decodes a pushed JPEG and (re)uploads it to the block's texture. */
    public static void update(BlockPos pos, byte[] jpeg) {
        try {
            NativeImage decoded = decode(jpeg);
            // An immutable copy, since a mutable position changed after insertion would strand its
            // entry in the map.
            BlockPos key = pos.immutable();
            Image existing = IMAGES.get(key);
            if (existing != null && existing.width == decoded.getWidth()
                    && existing.height == decoded.getHeight()) {
                // Fast path: same block, same frame size — upload over the old pixels.
                existing.texture.getPixels().copyFrom(decoded);
                existing.texture.upload();
                existing.lastUsedMillis = System.currentTimeMillis();
                // Its pixels were copied, so the decoded image's native memory is freed here. On
                // the other path the new texture keeps it.
                decoded.close();
                return;
            }

            // First picture, or the size changed: register a fresh texture under the block's location.
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("valdalor",
                    "camera_screen/" + Long.toString(key.asLong()).replace('-', 'n'));
            DynamicTexture texture = new DynamicTexture(decoded);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            // Replaces any earlier entry for this block.
            IMAGES.put(key, new Image(location, texture, decoded.getWidth(), decoded.getHeight()));
        } catch (Exception e) {
            // Warn once, then log further failures at debug level.
            if (!warnedAboutDecoding) {
                warnedAboutDecoding = true;
                ValdaLorMod.LOGGER.warn("Could not decode a camera screen picture (further failures "
                        + "are only logged at debug level): {}", e.toString());
            } else {
                ValdaLorMod.LOGGER.debug("Could not decode a camera screen picture: {}", e.toString());
            }
        }
    }

    /** Decodes a JPEG to an RGBA NativeImage via STBImage, freeing the decoder buffer. */
    private static NativeImage decode(byte[] jpeg) throws IOException {
        // STBImage reads from an off-heap buffer; the outer finally frees it even when decoding
        // fails.
        ByteBuffer input = MemoryUtil.memAlloc(jpeg.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            input.put(jpeg).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            // Asking for 4 channels makes STB return RGBA whatever the source holds; channels
            // receives the original count.
            ByteBuffer rgba = STBImage.stbi_load_from_memory(input, w, h, channels, 4);
            if (rgba == null) {
                throw new IOException("unreadable picture: " + STBImage.stbi_failure_reason());
            }
            try {
                // NativeImage holds ABGR-packed pixels (Minecraft's native byte order).
                NativeImage image = new NativeImage(NativeImage.Format.RGBA, w.get(0), h.get(0), false);
                // y outer and x inner matches STB's row-major layout. The relative gets read 4
                // bytes per pixel in that order.
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int r = rgba.get() & 0xFF;
                        int g = rgba.get() & 0xFF;
                        int b = rgba.get() & 0xFF;
                        int a = rgba.get() & 0xFF;
                        // For example, r=0x11, g=0x22, b=0x33, a=0xFF packs to 0xFF332211.
                        image.setPixelRGBA(x, y, (a << 24) | (b << 16) | (g << 8) | r);
                    }
                }
                return image;
            } finally {
                // The gets moved the buffer position, and LWJGL takes the buffer's address at its
                // current position. The buffer must be back at the start before it is freed.
                rgba.rewind();
                STBImage.stbi_image_free(rgba);
            }
        } finally {
            MemoryUtil.memFree(input);
        }
    }

    /** The picture a block should show right now, or null until one has arrived. */
    @Nullable
    public static Image get(BlockPos pos) {
        long now = System.currentTimeMillis();
        Image image = IMAGES.get(pos);
        if (image != null) {
            // Reading a picture counts as use and keeps its texture from being pruned.
            image.lastUsedMillis = now;
        }
        return image;
    }

    /** Releases the textures of pictures that have not been used in a while. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Prunes at most every 5 seconds. With tick running steadily, an idle texture goes between
        // 30 and about 35 seconds after its last use.
        if (now - lastPrune > 5_000) {
            prune(now);
        }
    }

    private static void prune(long now) {
        lastPrune = now;
        Iterator<Map.Entry<BlockPos, Image>> it = IMAGES.entrySet().iterator();
        while (it.hasNext()) {
            Image image = it.next().getValue();
            if (now - image.lastUsedMillis > KEEP_MILLIS) {
                // Removed through the iterator, which avoids a ConcurrentModificationException
                // during the walk.
                Minecraft.getInstance().getTextureManager().release(image.location);
                it.remove();
            }
        }
    }
}
