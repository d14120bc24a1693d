/*
 * Server-to-client payload reporting the outcome of a bind attempt at a block position, as built
 * by BindDevicePacket's handler. Its codec writes the five record components in declaration order,
 * with the bound entity id and the error each written as an optional UTF-8 string.
 */
package com.valdalor.network.packet;

import com.valdalor.protocol.BindOptions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client. Pushed after a bind attempt. */
public record BindResultPacket(
    BlockPos pos,
    boolean success,
    Optional<String> boundEntityId,
    BindOptions options,
    Optional<String> error
) implements CustomPacketPayload {

    public static final Type<BindResultPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "bind_result"));

    /**
     * Codec order must stay in step with the record components, since composite passes the decoded
     * values to the constructor by position; reordering either side silently swaps the two
     * optional strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BindResultPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, BindResultPacket::pos,
            ByteBufCodecs.BOOL,    BindResultPacket::success,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), BindResultPacket::boundEntityId,
            BindOptions.STREAM_CODEC, BindResultPacket::options,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), BindResultPacket::error,
            BindResultPacket::new
        );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
