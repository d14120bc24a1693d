/*
 * Opens the camera block GUI on a client, passing the camera id, name, yaw, pitch, an interval in
 * seconds and an enabled flag. Instead of a composite codec, it pairs hand-written write and read
 * methods through StreamCodec.of, and those two methods must stay in step field for field.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: open the HA Camera block GUI. */
public record OpenHaCameraScreenPacket(
        BlockPos pos,
        String   cameraId,
        String   friendlyName,
        float    yaw,
        float    pitch,
        int      intervalSeconds,
        boolean  enabled
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenHaCameraScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_camera_screen"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second, matching the write and read
     * methods below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaCameraScreenPacket> STREAM_CODEC =
            StreamCodec.of(OpenHaCameraScreenPacket::write, OpenHaCameraScreenPacket::read);

    /**
     * Writes all seven fields in declaration order. The buffer holds no field tags, so any change
     * here needs the same change in read.
     */
    private static void write(RegistryFriendlyByteBuf buf, OpenHaCameraScreenPacket pkt) {
        BlockPos.STREAM_CODEC.encode(buf, pkt.pos);
        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.encode(buf, pkt.cameraId);
        net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.encode(buf, pkt.friendlyName);
        // yaw and pitch are written as four-byte floats, so they arrive exactly as sent.
        net.minecraft.network.codec.ByteBufCodecs.FLOAT.encode(buf, pkt.yaw);
        net.minecraft.network.codec.ByteBufCodecs.FLOAT.encode(buf, pkt.pitch);
        // A VarInt keeps small intervals short: 30 takes one byte and 300 takes two.
        net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, pkt.intervalSeconds);
        net.minecraft.network.codec.ByteBufCodecs.BOOL.encode(buf, pkt.enabled);
    }

    private static OpenHaCameraScreenPacket read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so each decode call consumes the
        // buffer in the order write produced it. The argument order must therefore match both the
        // record's component order and the order in write.
        return new OpenHaCameraScreenPacket(
                BlockPos.STREAM_CODEC.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.FLOAT.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.FLOAT.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf),
                net.minecraft.network.codec.ByteBufCodecs.BOOL.decode(buf));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
