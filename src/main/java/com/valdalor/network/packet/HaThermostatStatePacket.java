/*
 * Pushes a climate entity's readings to a client whose thermostat screen is open: two integer
 * temperatures and an HVAC state string, tagged with the block position. A composite codec encodes
 * the fields in declaration order.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: push the current state of a climate entity for an open thermostat screen. */
public record HaThermostatStatePacket(
        BlockPos pos,
        int     currentTempX10,
        int     targetTempX10,
        String  hvacState
) implements CustomPacketPayload {

    /**
     * Registered as valdalor:ha_thermostat_state. It is distinct from the other state payload ids,
     * so the receiver can tell the payloads apart.
     */
    public static final CustomPacketPayload.Type<HaThermostatStatePacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "ha_thermostat_state"));

    /**
     * Both temperatures go out as VarInts. A value such as 215 fits in two bytes, while any
     * negative value always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaThermostatStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      HaThermostatStatePacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, HaThermostatStatePacket::currentTempX10,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, HaThermostatStatePacket::targetTempX10,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, HaThermostatStatePacket::hvacState,
                    HaThermostatStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
