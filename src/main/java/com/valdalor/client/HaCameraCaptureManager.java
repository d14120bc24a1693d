package com.valdalor.client;

import com.valdalor.ValdaLorMod;
import com.valdalor.block.HaCameraBlock;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.network.packet.CameraFramePacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Client-only driver for {@link com.valdalor.block.HaCameraBlock} snapshots. After every
 * {@link RenderFrameEvent.Post} it checks whether any known {@link HaCameraBlockEntity} owned by the
 * local player is enabled and due for a new picture. On a due frame, it renders a world pass into an
 * offscreen {@link TextureTarget} from the camera's position and yaw/pitch (see
 * {@link HaCameraFixedCamera}), redirecting Minecraft's main render target to a separate decoy target
 * during the world pass (see {@link #capture}), reads it back with {@link Screenshot}, JPEG-encodes it
 * (see {@link #encodeJpeg}), and sends it to the server.
 */
public final class HaCameraCaptureManager {

    /** Offscreen render size. */
    private static final int CAPTURE_WIDTH = 320;
    /**
     * 320 by 180 is 16:9. encodeJpeg packs each frame into 320 * 180 * 3 = 172,800 RGB bytes.
     */
    private static final int CAPTURE_HEIGHT = 180;
    /** Fixed field of view for the synthetic camera projection. */
    private static final double FOV_DEGREES = 75.0;
    /** JPEG quality for a rendered snapshot. */
    private static final float JPEG_QUALITY = 0.65f;
    /**
     * How far the render eyepoint is moved from the mount point along the viewing direction, so it
     * sits in front of the camera block's own body.
     */
    private static final double EYE_OFFSET = 0.6;

    /** Cameras added through {@link #register}. */
    private static final Set<BlockPos> KNOWN_CAMERAS = new HashSet<>();
    /** Last capture time, in {@link System#currentTimeMillis} time, per camera. */
    private static final Map<BlockPos, Long> LAST_CAPTURE_AT_MILLIS = new HashMap<>();
    /** One reusable offscreen target per camera. */
    private static final Map<BlockPos, TextureTarget> CAPTURE_TARGETS = new HashMap<>();

    /**
     * Resolved once by reflection, since Minecraft has no public way to replace its main render
     * target. A failure here is tolerated: the capture pass still renders, and the worst outcome is a
     * briefly visible flash of the camera view on the real game window.
     */
    private static final Field MAIN_RENDER_TARGET_FIELD = resolveMainRenderTargetField();
    /** Lazily allocated decoy target {@link #capture} redirects the main render target to. Reallocated
     * when its size no longer matches the real target. */
    private static TextureTarget entityLoopDecoyTarget;

    private HaCameraCaptureManager() {
    }

    /**
     * Returns null on failure. redirectMainRenderTarget then skips the swap, and
     * restoreMainRenderTarget is never reached.
     */
    private static Field resolveMainRenderTargetField() {
        try {
            Field field = Minecraft.class.getDeclaredField("mainRenderTarget");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            ValdaLorMod.LOGGER.error("ValdaLor camera: Minecraft.mainRenderTarget not found - captures may briefly flash the wrong view onto the real screen", exception);
            return null;
        }
    }

    public static void register(BlockPos pos) {
        // Stored as an immutable copy, so a mutable position passed in cannot move the key later.
        // Adding a position twice has no effect.
        KNOWN_CAMERAS.add(pos.immutable());
    }

    public static void unregister(BlockPos pos) {
        // Drops every piece of per-camera state and frees the target's GPU buffers. An unknown
        // position is a no-op.
        KNOWN_CAMERAS.remove(pos);
        LAST_CAPTURE_AT_MILLIS.remove(pos);
        TextureTarget target = CAPTURE_TARGETS.remove(pos);
        if (target != null) {
            target.destroyBuffers();
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Post event) {
        if (KNOWN_CAMERAS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over a copy, since unregister removes from KNOWN_CAMERAS inside the loop.
        for (BlockPos pos : new HashSet<>(KNOWN_CAMERAS)) {
            BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
            // The block entity is gone or replaced, so the camera is forgotten.
            if (!(blockEntity instanceof HaCameraBlockEntity camera)) {
                unregister(pos);
                continue;
            }
            // Only the client whose player owns the camera renders it. Cameras without an owner
            // are skipped.
            if (!camera.isEnabled() || camera.getOwner() == null || !camera.getOwner().equals(minecraft.player.getUUID())) {
                continue;
            }
            // A camera never captured defaults to 0, so it is due at once. Otherwise, a last
            // capture at 10,000 ms with a 5 s interval gives dueAt 15,000.
            long dueAt = LAST_CAPTURE_AT_MILLIS.getOrDefault(pos, 0L) + camera.getIntervalSeconds() * 1000L;
            if (now < dueAt) {
                continue;
            }
            // Stamped before capturing, so a capture that throws still waits a full interval
            // instead of retrying every frame.
            LAST_CAPTURE_AT_MILLIS.put(pos, now);
            try {
                capture(camera, event.getPartialTick());
            } catch (Exception exception) {
                // A single failed capture must never break the player's own frame.
                ValdaLorMod.LOGGER.warn("ValdaLor camera capture failed for {}: {}", camera.getCameraId(), exception.toString());
            }
        }
    }

    private static void capture(HaCameraBlockEntity camera, DeltaTracker deltaTracker) throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        BlockPos pos = camera.getBlockPos();
        TextureTarget target = CAPTURE_TARGETS.computeIfAbsent(pos, p -> new TextureTarget(CAPTURE_WIDTH, CAPTURE_HEIGHT, true, Minecraft.ON_OSX));

        HaCameraFixedCamera fixedCamera = new HaCameraFixedCamera();
        Vec3 blockCenter = Vec3.atCenterOf(pos);
        // The centre moves 0.25 block toward the opposite of FACING. With FACING north, that is
        // south, so z grows by 0.25.
        Direction mountFace = camera.getBlockState().hasProperty(HaCameraBlock.FACING)
                ? camera.getBlockState().getValue(HaCameraBlock.FACING).getOpposite()
                : null;
        if (mountFace != null) {
            blockCenter = blockCenter.add(mountFace.getStepX() * 0.25, mountFace.getStepY() * 0.25, mountFace.getStepZ() * 0.25);
        }
        Vec3 lookDirection = Vec3.directionFromRotation(camera.getPitch(), camera.getYaw());
        // Yaw 0 with pitch 0 looks along +z, so the eye ends up 0.6 blocks further along z.
        Vec3 eye = blockCenter.add(lookDirection.scale(EYE_OFFSET));
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        fixedCamera.set(minecraft.level, minecraft.player, eye, camera.getYaw(), camera.getPitch(), partialTick);

        GameRenderer gameRenderer = minecraft.gameRenderer;
        // Built for the 320 by 180 frame, not the window, so a snapshot keeps its proportions.
        Matrix4f projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES),
                (float) CAPTURE_WIDTH / CAPTURE_HEIGHT, 0.05F, gameRenderer.getDepthFar());
        // The view matrix is the inverse of the camera rotation, which for a unit quaternion is
        // its conjugate. Writing it into a new quaternion leaves the camera's own rotation
        // unchanged.
        Matrix4f viewMatrix = new Matrix4f().rotation(fixedCamera.rotation().conjugate(new Quaternionf()));

        // Prepare the culling frustum using the synthetic camera pose and render the world there too.
        minecraft.levelRenderer.prepareCullFrustum(fixedCamera.getPosition(), viewMatrix, projectionMatrix);
        gameRenderer.resetProjectionMatrix(projectionMatrix);

        // The main render target is swapped to a separate decoy target for the whole world pass,
        // then restored right after, so the world pass doesn't land on the real game window.
        target.setClearColor(0.6f, 0.75f, 1.0f, 1.0f);
        // Cleared to opaque light blue on every capture, so no pixels from the previous frame
        // survive.
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        RenderTarget realMainTarget = minecraft.getMainRenderTarget();
        // The decoy is sized like the real target, so the world pass sees the dimensions it
        // expects.
        boolean mainTargetRedirected = redirectMainRenderTarget(minecraft, getOrCreateDecoyTarget(realMainTarget));
        try {
            minecraft.levelRenderer.renderLevel(deltaTracker, false, fixedCamera, gameRenderer, gameRenderer.lightTexture(), viewMatrix, projectionMatrix);
        } finally {
            // Restores only a swap that was actually made. When the field is null or the set
            // failed, nothing was replaced.
            if (mainTargetRedirected) {
                restoreMainRenderTarget(minecraft, realMainTarget);
            }
        }

        byte[] jpegBytes;
        try {
            // Re-bind the offscreen target before rendering the entities and taking the screenshot.
            target.bindWrite(true);

            // Explicit entity pass, culled with a frustum built from the synthetic camera pose.
            Frustum frustum = new Frustum(viewMatrix, projectionMatrix);
            frustum.prepare(fixedCamera.getPosition().x, fixedCamera.getPosition().y, fixedCamera.getPosition().z);
            renderEntities(minecraft, fixedCamera, viewMatrix, deltaTracker, frustum);

            // try-with-resources releases the native pixel memory after encoding.
            try (NativeImage nativeImage = Screenshot.takeScreenshot(target)) {
                jpegBytes = encodeJpeg(nativeImage);
            }
        } finally {
            // Always rebinds the main target, even when the entity pass or encoding throws, so the
            // rest of the frame draws to the game window.
            minecraft.getMainRenderTarget().bindWrite(true);
        }

        if (jpegBytes != null) {
            PacketDistributor.sendToServer(new CameraFramePacket(pos, jpegBytes));
        }
    }

    /**
     * Returns the decoy target {@link #capture} points the main render target at during the world
     * pass, reusing the previous one or (re)allocating one whose dimensions match
     * {@code realMainTarget}'s.
     */
    private static TextureTarget getOrCreateDecoyTarget(RenderTarget realMainTarget) {
        // Reallocates when the window size changes, freeing the old GPU buffers first. Otherwise
        // the same decoy is reused for every capture.
        if (entityLoopDecoyTarget == null || entityLoopDecoyTarget.width != realMainTarget.width || entityLoopDecoyTarget.height != realMainTarget.height) {
            if (entityLoopDecoyTarget != null) {
                entityLoopDecoyTarget.destroyBuffers();
            }
            entityLoopDecoyTarget = new TextureTarget(realMainTarget.width, realMainTarget.height, true, Minecraft.ON_OSX);
        }
        return entityLoopDecoyTarget;
    }

    /** See the field doc on {@link #MAIN_RENDER_TARGET_FIELD}. Returns whether the swap was actually made. */
    private static boolean redirectMainRenderTarget(Minecraft minecraft, TextureTarget decoy) {
        if (MAIN_RENDER_TARGET_FIELD == null) {
            return false;
        }
        try {
            MAIN_RENDER_TARGET_FIELD.set(minecraft, decoy);
            return true;
        } catch (IllegalAccessException exception) {
            ValdaLorMod.LOGGER.error("ValdaLor camera: couldn't redirect Minecraft.mainRenderTarget for capture", exception);
            return false;
        }
    }

    private static void restoreMainRenderTarget(Minecraft minecraft, RenderTarget realMainTarget) {
        try {
            // Reached only after a successful redirect, so the field is non-null here.
            MAIN_RENDER_TARGET_FIELD.set(minecraft, realMainTarget);
        } catch (IllegalAccessException exception) {
            ValdaLorMod
            .LOGGER
            .error("ValdaLor camera: failed to restore Minecraft.mainRenderTarget after capture" +
                    " - the game window may stay pointed at the wrong render target",
                    exception);
        }
    }

    private static void renderEntities(Minecraft minecraft, HaCameraFixedCamera fixedCamera, Matrix4f viewMatrix, DeltaTracker deltaTracker, Frustum frustum) {
        // The push is popped in finally, so the model-view stack stays balanced even if an entity
        // renderer throws.
        Matrix4fStack matrix4fstack = RenderSystem.getModelViewStack();
        matrix4fstack.pushMatrix();
        matrix4fstack.mul(viewMatrix);
        RenderSystem.applyModelViewMatrix();

        try {
            Vec3 camPos = fixedCamera.getPosition();
            double camX = camPos.x;
            double camY = camPos.y;
            double camZ = camPos.z;
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);

            PoseStack poseStack = new PoseStack();
            MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
            EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();

            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (!dispatcher.shouldRender(entity, frustum, camX, camY, camZ)) {
                    continue;
                }
                // On an entity's first tick, the old position is set to the current one.
                // Interpolation then yields the current position instead of starting from an
                // unrelated stored value.
                if (entity.tickCount == 0) {
                    entity.xOld = entity.getX();
                    entity.yOld = entity.getY();
                    entity.zOld = entity.getZ();
                }
                double x = Mth.lerp(partialTick, entity.xOld, entity.getX()) - camX;
                double y = Mth.lerp(partialTick, entity.yOld, entity.getY()) - camY;
                double z = Mth.lerp(partialTick, entity.zOld, entity.getZ()) - camZ;
                float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
                dispatcher.render(entity, x, y, z, yaw,
                        partialTick, poseStack, bufferSource, dispatcher.getPackedLightCoords(entity, partialTick));
            }
            // Flushes the buffered entity geometry into the bound offscreen target before the
            // screenshot reads it.
            bufferSource.endBatch();
        } finally {
            matrix4fstack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Compresses the captured target to a JPEG byte array via STB - no AWT/ImageIO involved. */
    static byte[] encodeJpeg(NativeImage image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        // getPixelRGBA() holds red in the lowest byte; write tightly packed R, G, B bytes in one
        // pass, then hand the whole buffer to STB at once.
        ByteBuffer rgb = MemoryUtil.memAlloc(width * height * 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // STB hands over encoded data in chunks through native memory. Each chunk is copied to the
        // heap before the callback returns.
        STBIWriteCallback callback = STBIWriteCallback.create((context, data, size) -> {
            byte[] chunk = new byte[size];
            MemoryUtil.memByteBuffer(data, size).get(chunk);
            out.write(chunk, 0, size);
        });
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int packed = image.getPixelRGBA(x, y);
                    // Red comes first, taken from the lowest byte. Alpha in the top byte is
                    // dropped.
                    rgb.put((byte) (packed & 0xFF));
                    rgb.put((byte) ((packed >> 8) & 0xFF));
                    rgb.put((byte) ((packed >> 16) & 0xFF));
                }
            }
            // Resets the position to 0 with the limit at the written length, so STB reads the
            // whole buffer.
            rgb.flip();
            // 0.65 becomes 65 on STB's 1 to 100 quality scale. The call returns 0 on failure.
            if (STBImageWrite.stbi_write_jpg_to_func(callback, 0L, width, height, 3, rgb, Math.round(JPEG_QUALITY * 100)) == 0) {
                // Surface an encoder failure instead of sending an empty frame.
                throw new IOException("could not encode the camera frame");
            }
        } finally {
            // Both the callback stub and the pixel buffer are native allocations that the garbage
            // collector does not reclaim.
            callback.free();
            MemoryUtil.memFree(rgb);
        }
        return out.toByteArray();
    }
}
