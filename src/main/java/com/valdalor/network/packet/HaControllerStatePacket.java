package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: push the current state of one entity for an open HA Controller. */
public record HaControllerStatePacket(
        BlockPos pos,
        String entityId,
        String domain,
        String friendlyName,
        String state
) implements CustomPacketPayload {

    /**
     * Channel id valdalor:ha_controller_state. Both sides register the payload under this id, so it
     * must stay unique among the mod's payloads.
     */
    public static final CustomPacketPayload.Type<HaControllerStatePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "ha_controller_state"));

    /**
     * Fields go on the wire in this order, and the constructor receives them in the same order.
     * Each string must be non-null and within STRING_UTF8's length limit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaControllerStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      HaControllerStatePacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaControllerStatePacket::entityId,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaControllerStatePacket::domain,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaControllerStatePacket::friendlyName,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaControllerStatePacket::state,
                    HaControllerStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
