/*
 * Opens the controller block GUI on a client, passing the block position and the list of entity
 * ids already bound to it.
 */
package com.valdalor.network.packet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: open the HA Controller block GUI with a list of already-bound entity IDs. */
public record OpenHaControllerScreenPacket(BlockPos pos, List<String> boundEntityIds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenHaControllerScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_controller_screen"));

    /**
     * The list codec writes the element count as a VarInt, then each string in turn, so an empty
     * list is sent as a single zero byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaControllerScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    OpenHaControllerScreenPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8.apply(
                            net.minecraft.network.codec.ByteBufCodecs.list()),
                    OpenHaControllerScreenPacket::boundEntityIds,
                    OpenHaControllerScreenPacket::new);

    /**
     * Returns the shared TYPE so both sides route the payload under
     * valdalor:open_ha_controller_screen.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
