/*
 * Reports to the client how a Home Server configure attempt went: the block position, a success
 * flag, an entity count and an optional error text. A composite codec encodes the four fields in
 * declaration order, and decoding relies on that same order.
 */
package com.valdalor.network.packet;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: result of a Home Server configure attempt. */
public record HaServerConfigureResultPacket(
        BlockPos pos,
        boolean success,
        int     entityCount,
        Optional<String> error
) implements CustomPacketPayload {

    /**
     * Registered as valdalor:ha_server_configure_result.
     */
    public static final CustomPacketPayload.Type<HaServerConfigureResultPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "ha_server_configure_result"));

    /**
     * entityCount is a VarInt, so a count from 0 to 127 takes one byte and any negative count
     * takes five. The error string is preceded by a one-byte presence flag, so a successful result
     * with no error adds a single byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaServerConfigureResultPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      HaServerConfigureResultPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL, HaServerConfigureResultPacket::success,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, HaServerConfigureResultPacket::entityCount,
                    net.minecraft.network.codec.ByteBufCodecs.optional(
                            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8), HaServerConfigureResultPacket::error,
                    HaServerConfigureResultPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
