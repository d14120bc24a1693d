/*
 * Describes a thermostat screen for a block, as a custom payload. It carries the block position,
 * the bound entity id, current and target temperature values as ints, and an HVAC state string.
 * The composite codec serializes these five fields in declaration order and builds the record
 * through its canonical constructor.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenHaThermostatScreenPacket(
        BlockPos pos,
        String entityId,
        int currentTempX10,
        int targetTempX10,
        String hvacState
) implements CustomPacketPayload {

    public static final Type<OpenHaThermostatScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_thermostat_screen")
    );

    /**
     * Both temperature fields are encoded as VAR_INT whole numbers, so any fraction must already
     * be folded into the int by the sender. No scaling happens in this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaThermostatScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenHaThermostatScreenPacket::pos,
                    ByteBufCodecs.STRING_UTF8, OpenHaThermostatScreenPacket::entityId,
                    ByteBufCodecs.VAR_INT, OpenHaThermostatScreenPacket::currentTempX10,
                    ByteBufCodecs.VAR_INT, OpenHaThermostatScreenPacket::targetTempX10,
                    ByteBufCodecs.STRING_UTF8, OpenHaThermostatScreenPacket::hvacState,
                    OpenHaThermostatScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
