/*
 * Sends a snapshot to a client that has the vacuum screen open: three flags and a stored item
 * count, tagged with the block position. Every packet carries the complete set of fields rather
 * than only what changed, so the receiver can replace its view wholesale.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server→Client: snapshot of vacuum state for an open auto-refreshing vacuum screen. */
public record HaVacuumStatePacket(
        BlockPos pos,
        boolean  remoteCleaning,
        boolean  manualRunning,
        boolean  pickupEnabled,
        int      storedItemCount
) implements CustomPacketPayload {

    /**
     * Channel id valdalor:ha_vacuum_state, used by both sides to route this payload.
     */
    public static final CustomPacketPayload.Type<HaVacuumStatePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                            "valdalor", "ha_vacuum_state"));

    /**
     * Each flag takes one byte and the count is a VarInt. After the position, the payload is four
     * bytes when the count is 0 to 127 and five bytes when it is 128 to 16383.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaVacuumStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                           HaVacuumStatePacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,  HaVacuumStatePacket::remoteCleaning,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,  HaVacuumStatePacket::manualRunning,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,  HaVacuumStatePacket::pickupEnabled,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, HaVacuumStatePacket::storedItemCount,
                    HaVacuumStatePacket::new);

    /**
     * Returns the shared TYPE so the network layer can route this payload by its id.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
