/*
 * Server-to-client payload carrying one JPEG image for the camera screen at a block position,
 * encoded as the position followed by a length-limited byte array.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client: a JPEG image for the camera screen at a block position. */
public record CameraScreenImagePacket(BlockPos pos, byte[] jpeg) implements CustomPacketPayload {

    /**
     * Size cap for the image array, 256 × 1024 = 262,144 bytes; the byteArray codec refuses longer
     * arrays when reading. It is half the 512 KiB cap used for incoming camera frames.
     */
    public static final int MAX_BYTES = 256 * 1024;

    public static final Type<CameraScreenImagePacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "camera_screen_image"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CameraScreenImagePacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, CameraScreenImagePacket::pos,
            ByteBufCodecs.byteArray(MAX_BYTES), CameraScreenImagePacket::jpeg,
            CameraScreenImagePacket::new
        );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
