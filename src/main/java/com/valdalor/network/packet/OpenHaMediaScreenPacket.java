/*
 * Opens the media player GUI on a client. It carries the same state, title and volume fields as
 * HaMediaStatePacket plus the entity id, under its own id so the client can tell an open request
 * from a later state push.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: open the HA Media Player block GUI. */
public record OpenHaMediaScreenPacket(
        BlockPos pos,
        String   entityId,
        String   state,
        String   mediaTitle,
        int      volumePct      // 0-100
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenHaMediaScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_media_screen"));

    /**
     * entityId sits between the position and state, so the wire layout differs from
     * HaMediaStatePacket even where the fields match, and the two codecs are not interchangeable.
     * volumePct is a VarInt, taking one byte for 0 to 100.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaMediaScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      OpenHaMediaScreenPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, OpenHaMediaScreenPacket::entityId,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, OpenHaMediaScreenPacket::state,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, OpenHaMediaScreenPacket::mediaTitle,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT,   OpenHaMediaScreenPacket::volumePct,
                    OpenHaMediaScreenPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
