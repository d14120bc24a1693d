package com.valdalor.network.packet;

import com.valdalor.ValdaLorMod;
import com.valdalor.HaConfig;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;

import java.util.Base64;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: one captured screen frame.
 * Payload is a JPEG byte array; the server base64-encodes it and forwards it
 * over the player's HA connection.
 */
public record CameraFramePacket(BlockPos pos, byte[] jpegBytes) implements CustomPacketPayload {

    // Cap each frame at 512 KiB.
    private static final int MAX_FRAME_BYTES = 512 * 1024;

    // Per-camera rate gate: at most the configured number of accepted frames per second per block.
    private static final HaGuards.MinInterval FRAME_GATE = new HaGuards.MinInterval();

    public static final Type<CameraFramePacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "camera_frame"));

    /**
     * byteArray refuses a frame over 524288 bytes during decoding, before handle runs. After
     * base64 the largest frame becomes 699052 characters: 4 characters per 3 bytes, rounded up.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraFramePacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,               CameraFramePacket::pos,
            ByteBufCodecs.byteArray(MAX_FRAME_BYTES), CameraFramePacket::jpegBytes,
            CameraFramePacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CameraFramePacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            // Checking isLoaded first keeps getBlockEntity from loading chunks for a far position.
            if (!player.level().isLoaded(msg.pos())) return;
            BlockEntity be = player.level().getBlockEntity(msg.pos());
            if (!(be instanceof HaCameraBlockEntity camera)
                || !camera.isOwnedBy(player)
                || !camera.isEnabled()) return;

            // Keyed by block position, so all players share one budget per camera. It runs after
            // the owner and enabled checks, so rejected frames use no slot.
            if (!FRAME_GATE.tryAcquire(msg.pos().asLong(), HaConfig.CAMERA_MAX_FRAMES_PER_SECOND.get())) return;

            // Frames that arrive while the player has no HA connection are dropped.
            HaConnectionManager.getConnection(player.getUUID()).ifPresent(connection -> {
                String b64 = Base64.getEncoder().encodeToString(msg.jpegBytes());
                connection.sendCameraFrame(camera.getCameraId(), camera.getFriendlyName(), b64)
                    .exceptionally(err -> {
                        ValdaLorMod.LOGGER.debug("valdalor/camera_frame failed for {}: {}",
                            camera.getCameraId(), err.toString());
                        return null;
                    });
            });
        });
    }
}
