/*
 * Carries the server's answer to a sensor bind request back to the client, tagged with the block
 * position so the client can match it to the right block. A composite codec writes the four fields
 * in declaration order and reads them back in the same order, so both ends must share that order.
 */
package com.valdalor.network.packet;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: result of a sensor block bind attempt. */
public record HaSensorBindResultPacket(
        BlockPos pos,
        boolean success,
        Optional<String> boundEntityId,
        Optional<String> error
) implements CustomPacketPayload {

    /**
     * Registered as valdalor:ha_sensor_bind_result. Both sides look the payload up by this id.
     */
    public static final CustomPacketPayload.Type<HaSensorBindResultPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "ha_sensor_bind_result"));

    /**
     * Each Optional is written as a one-byte presence flag, followed by the string only when it is
     * present, so an empty value costs one byte. The codec does not tie success to which Optional
     * is filled, so a sender may fill both, one or neither.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaSensorBindResultPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HaSensorBindResultPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL, HaSensorBindResultPacket::success,
                    net.minecraft.network.codec.ByteBufCodecs.optional(
                            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8), HaSensorBindResultPacket::boundEntityId,
                    net.minecraft.network.codec.ByteBufCodecs.optional(
                            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8), HaSensorBindResultPacket::error,
                    HaSensorBindResultPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
