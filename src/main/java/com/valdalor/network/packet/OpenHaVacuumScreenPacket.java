/*
 * Describes a vacuum screen for a block, as a custom payload. It carries the position, the entity
 * id, three booleans (remote cleaning, manual running, pickup enabled) and a stored item count.
 * The composite codec writes the fields in the listed order and rebuilds the record with its
 * canonical constructor.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenHaVacuumScreenPacket(
        BlockPos pos,
        String entityId,
        boolean remoteCleaning,
        boolean manualRunning,
        boolean pickupEnabled,
        int storedItemCount
) implements CustomPacketPayload {

    public static final Type<OpenHaVacuumScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_vacuum_screen")
    );

    /**
     * The three booleans take one byte each on the wire, and swapping two of these lines would
     * silently swap their meanings. The VAR_INT count uses one byte for values up to 127.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaVacuumScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenHaVacuumScreenPacket::pos,
                    ByteBufCodecs.STRING_UTF8, OpenHaVacuumScreenPacket::entityId,
                    ByteBufCodecs.BOOL, OpenHaVacuumScreenPacket::remoteCleaning,
                    ByteBufCodecs.BOOL, OpenHaVacuumScreenPacket::manualRunning,
                    ByteBufCodecs.BOOL, OpenHaVacuumScreenPacket::pickupEnabled,
                    ByteBufCodecs.VAR_INT, OpenHaVacuumScreenPacket::storedItemCount,
                    OpenHaVacuumScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
