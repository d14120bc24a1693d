/*
 * Drives camera blocks through a linked Home Server and a Home Assistant server the test reads
 * back over HTTP. Cameras are placed with chosen player rotations, their facing, stand and head
 * rendering are checked, and their screen is filled in and saved. The snapshots a camera sends are
 * fetched through the camera proxy and checked for size, colour, aspect and frame rate. Breaking a
 * camera must drop its entity. Each test places its cameras at its own z row so that blocks from
 * different tests don't meet.
 */
package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdalor.block.HaCameraBlock;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.client.HaCameraRenderer;
import com.valdalor.client.HaCameraScreen;
import com.valdalor.network.packet.CameraFramePacket;
import com.valdalor.registry.ModBlocks;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J39–J42: the camera block — placement and stand, its renderer, its settings screen, snapshots sent to Home
 * Assistant and its removal.
 */
class CameraTest extends InGame {

    @BeforeAll
    static void link() {
        // Linked once for the whole class, because snapshots and entity removal need a live
        // connection.
        linkHomeServer(new BlockPos(0, 64, 0));
    }

    @Test // J39
    void j39CameraFacesWhereThePlayerLooksStandsOnAFloorAndIsRendered() {
        // Yaw 90 faces west, and pitch 10 is only slightly downward, so the camera takes the
        // horizontal direction the player faces and stands on the floor.
        BlockPos west = placeLooking(new BlockPos(0, 64, 60), 90, 10);
        assertEquals(Direction.WEST, state(west).getValue(HaCameraBlock.FACING));
        assertTrue(state(west).getValue(HaCameraBlock.HAS_STAND));
        // Stone to the east sits behind a west-facing camera, so the block update should make the
        // camera hang on it instead of using its stand.
        game.run(() -> level().setBlock(west.relative(Direction.EAST), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL));
        await("a wall behind to replace the stand", () -> !state(west).getValue(HaCameraBlock.HAS_STAND));
        // Pitch 80 looks almost straight down, so FACING becomes DOWN, and a camera facing down
        // has no stand even on a floor.
        BlockPos down = placeLooking(new BlockPos(0, 64, 61), 0, 80);
        assertEquals(Direction.DOWN, state(down).getValue(HaCameraBlock.FACING));
        assertFalse(state(down).getValue(HaCameraBlock.HAS_STAND));

        // An unregistered location resolves to the shared missing model, so a head model that is
        // the same object as block/none means HEAD_MODEL was never registered.
        BakedModel head = mc().getModelManager().getModel(HaCameraRenderer.HEAD_MODEL);
        assertNotSame(mc().getModelManager().getModel(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("valdalor", "block/none"))), head, "the head model was not registered");
        // Waits for the client to hold the downward camera, then requires the head to be drawn
        // exactly as many times as there are camera block entities in the client level.
        await("the renderer to draw the head of every camera", () -> mc().level.getBlockEntity(down) instanceof HaCameraBlockEntity
                && mc().getBlockRenderer().getModelRenderer().renderedModels().stream().filter(m -> m == head).count()
                == mc().level.blockEntities().stream().filter(HaCameraBlockEntity.class::isInstance).count());
    }

    @Test // J40
    void j40CameraScreenChecksItsInputAndSavesIdNameAimIntervalAndEnabled() {
        BlockPos pos = place(ModBlocks.HA_CAMERA.get(), new BlockPos(0, 64, 20));
        use(pos);
        screen(HaCameraScreen.class);
        // Field 2 is the interval; a non-number must stop the save with interval_nan.
        type(2, "soon");
        press("screen.valdalor.ha_camera.save");
        shows(t("screen.valdalor.ha_camera.interval_nan"));
        type(2, "12");
        // With the interval valid, an empty name in field 0 becomes the next error.
        type(0, "");
        press("screen.valdalor.ha_camera.save");
        shows(t("screen.valdalor.ha_camera.name_empty"));
        type(0, "Porch Cam");
        type(1, "Porch");
        // The hint shows the id derived from the name: Porch Cam becomes porch_cam, prefixed with
        // camera.valdalor_.
        shows(t("screen.valdalor.ha_camera.entity_hint", "camera.valdalor_porch_cam"));
        List<AbstractSliderButton> sliders = widgets().stream().filter(AbstractSliderButton.class::isInstance)
                .map(AbstractSliderButton.class::cast).toList();
        // Both sliders are set to a quarter of their range, which the saved values below read as
        // yaw 90 (west) and pitch -30.
        game.run(() -> sliders.forEach(s -> s.setValue(0.25)));
        assertEquals(t("screen.valdalor.ha_camera.direction", Component.translatable("screen.valdalor.ha_camera.dir.west"), 90),
                call(() -> sliders.get(0).getMessage().getString()));
        // A new camera starts enabled (the snapshot test relies on this), so one press saves it as
        // disabled.
        press("screen.valdalor.ha_camera.enabled");
        press("screen.valdalor.ha_camera.save");
        await("the screen to close", () -> mc().screen == null);
        // Saving goes to the server, so the block entity only has the new id after a round trip.
        await("the settings to be saved", () -> camera(pos).getCameraId().equals("porch_cam"));
        HaCameraBlockEntity camera = call(() -> camera(pos));
        assertEquals(List.of("porch_cam", "Porch", 90f, -30f, 12, false), List.of(camera.getCameraId(),
                camera.getFriendlyName(), camera.getYaw(), camera.getPitch(), camera.getIntervalSeconds(), camera.isEnabled()));
    }

    @Test // J41
    void j41EnabledCameraSendsItsCaptureAsAJpegToHomeAssistant() throws Exception {
        BlockPos pos = place(ModBlocks.HA_CAMERA.get(), new BlockPos(0, 64, 30));
        // The Home Assistant entity is camera.valdalor_ plus the id the block gave itself on
        // placement.
        String entity = "camera.valdalor_" + call(() -> camera(pos).getCameraId());
        // No screen is opened: a newly placed camera is enabled and sends on its own.
        await("the first snapshot to reach Home Assistant", () -> ha.entity(entity) != null);
        assertEquals("Camera", ha.entity(entity).get("friendly_name").getAsString());
        HttpResponse<byte[]> proxy = proxy(entity);
        assertEquals(200, proxy.statusCode());
        assertEquals("image/jpeg", proxy.headers().firstValue("Content-Type").orElse(""));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(proxy.body()));
        // 320×180 is the 16:9 snapshot frame, and (160, 90) is its centre pixel.
        assertEquals(List.of(320, 180), List.of(picture.getWidth(), picture.getHeight()));
        int rgb = picture.getRGB(160, 90);
        // The stand-in draws no world, so the capture holds the target's clear colour (0.6, 0.75, 1.0).
        int[] channels = {rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF}, expected = {153, 191, 255};
        // A tolerance of 4 per channel absorbs JPEG rounding of the clear colour.
        for (int i = 0; i < 3; i++) assertTrue(Math.abs(channels[i] - expected[i]) <= 4, "pixel " + Integer.toHexString(rgb));
        Matrix4f projection = call(() -> mc().levelRenderer.lastProjection());
        // For a perspective matrix m00 is m11 divided by the aspect, so m11 / m00 equals 320 / 180
        // ≈ 1.778 only when the projection was built for this frame.
        assertEquals(320f / 180f, projection.m11() / projection.m00(), 1e-4f, "the snapshot is not projected for its 16:9 frame");

        // A camera beside it in the same row gets an id of its own.
        BlockPos beside = place(ModBlocks.HA_CAMERA.get(), pos.offset(2, 0, 0));
        assertNotEquals(call(() -> camera(pos).getCameraId()), call(() -> camera(beside).getCameraId()));
    }

    @Test // J41: cameraMaxFramesPerSecond
    void j41FramesOfOneCameraAreHeldToTheConfiguredRate() {
        BlockPos pos = place(ModBlocks.HA_CAMERA.get(), new BlockPos(0, 64, 40));
        String entity = "camera.valdalor_" + call(() -> camera(pos).getCameraId());
        // The frames are plain bytes, not images, and the check expects the proxy to give back
        // exactly the bytes that were stored.
        byte[] first = "first frame".getBytes(), second = "second frame".getBytes();
        // Two frames in one tick: only the first gets through (5 a second); the second would replace it.
        await("the first frame of a burst alone to reach Home Assistant", () -> {
            // The check runs before each new pair, so the wait ends once a pair left the first
            // frame as the stored picture. A pair whose second frame got through would read second
            // frame, and the wait would go on.
            if (Arrays.equals(proxy(entity).body(), first)) return true;
            PacketDistributor.sendToServer(new CameraFramePacket(pos, first));
            PacketDistributor.sendToServer(new CameraFramePacket(pos, second));
            return false;
        });
    }

    @Test // J42
    void j42BreakingTheCameraRemovesItsEntityFromHomeAssistant() {
        BlockPos pos = place(ModBlocks.HA_CAMERA.get(), new BlockPos(0, 64, 50));
        String entity = "camera.valdalor_" + call(() -> camera(pos).getCameraId());
        await("the camera's entity", () -> ha.entity(entity) != null);
        // destroyBlock must report that the block was removed; the removal is what should send
        // camera_removed.
        assertTrue(call(() -> player().gameMode.destroyBlock(pos)));
        await("camera_removed to remove the entity", () -> ha.entity(entity) == null);
    }

    /** Places a camera on a stone floor, the player looking with this yaw and pitch. */
    private static BlockPos placeLooking(BlockPos pos, float yaw, float pitch) {
        // Read outside the lambda so that the same player is rotated and given the item inside it.
        ServerPlayer p = player();
        // Floor, rotation and held item are all set in the same call, before useItemOn reads them.
        assertTrue(call(() -> {
            level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            p.setYRot(yaw);
            p.setXRot(pitch);
            ItemStack stack = new ItemStack(ModBlocks.HA_CAMERA.get());
            p.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // The hit is the top centre of the stone's up face, so placement lands on pos;
            // consumesAction shows that a block was placed.
            return p.gameMode.useItemOn(p, level(), stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos.below()).add(0, 0.5, 0), Direction.UP, pos.below(), false));
        }).consumesAction());
        return pos;
    }

    private static BlockState state(BlockPos pos) {
        return call(() -> level().getBlockState(pos));
    }

    private static HaCameraBlockEntity camera(BlockPos pos) {
        // The cast is unchecked: a missing block entity gives null, and one of another type
        // throws.
        return (HaCameraBlockEntity) level().getBlockEntity(pos);
    }

    private static void shows(String text) {
        // Matches an exact string the font drew; await retries because the screen updates on later
        // frames.
        await("the screen to show " + text, () -> mc().font.drawnText().contains(text));
    }

    /** GET /api/camera_proxy/&lt;entity&gt; with the token, as a Home Assistant client fetches a camera picture. */
    private static HttpResponse<byte[]> proxy(String entity) {
        try {
            // A new client for each call; send blocks until the whole body has been read as bytes.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url() + "/api/camera_proxy/" + entity))
                    .header("Authorization", "Bearer " + TOKEN).build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (Exception e) {
            // Wraps the checked IO and interruption exceptions so proxy can run inside await's
            // lambdas.
            throw new IllegalStateException(e);
        }
    }
}
