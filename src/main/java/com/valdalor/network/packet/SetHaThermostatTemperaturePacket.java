/*
 * Sends a thermostat's target temperature from the client to the block entity at a position.
 * handle drops senders that are not server players. On the server thread it checks that the
 * position holds a reachable thermostat owned by the sender, then passes the integer to
 * setTargetTemperature unchanged. No scaling or range check happens in this packet.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent from client to server to set a Ha Thermostat's target temperature.
 * The value is in tenths (235 = 23.5°). Ownership is enforced server-side.
 */
public record SetHaThermostatTemperaturePacket(BlockPos pos, int targetTempX10) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetHaThermostatTemperaturePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_thermostat_temperature"));

    /**
     * Two fields go on the wire: position, then temperature; 235 is at least 128, so its VAR_INT
     * takes two bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaThermostatTemperaturePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaThermostatTemperaturePacket::pos,
                    ByteBufCodecs.VAR_INT, SetHaThermostatTemperaturePacket::targetTempX10,
                    SetHaThermostatTemperaturePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaThermostatTemperaturePacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        ctx.enqueueWork(() -> {
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaThermostatBlockEntity be)) return;
            // Ownership is tested only after the type match, so isOwnedBy is never called on a
            // block entity of another kind.
            if (!be.isOwnedBy(player)) return;
            be.setTargetTemperature(msg.targetTempX10());
        });
    }
}
