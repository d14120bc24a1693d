package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: push the current state of a media player entity for an open HA Media Player screen. */
public record HaMediaStatePacket(
        BlockPos pos,
        String state,
        String mediaTitle,
        int volumePct
) implements CustomPacketPayload {

    /**
     * Channel id valdalor:ha_media_state. It must differ from the open-screen id even though the
     * fields overlap.
     */
    public static final CustomPacketPayload.Type<HaMediaStatePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "ha_media_state"));

    /**
     * volumePct travels as a VAR_INT. Values 0 to 127 take one byte, so 100 fits in one, while a
     * negative value takes five. The strings must be non-null, and an empty mediaTitle is still
     * sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaMediaStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                     HaMediaStatePacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaMediaStatePacket::state,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaMediaStatePacket::mediaTitle,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT,   HaMediaStatePacket::volumePct,
                    HaMediaStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
