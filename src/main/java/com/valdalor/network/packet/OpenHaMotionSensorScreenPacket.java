/*
 * Opens the motion sensor's settings screen on a client with its current range and hold ticks.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server→Client: opens the HA Motion Sensor block's settings screen.
 */
public record OpenHaMotionSensorScreenPacket(
        BlockPos pos,
        double   range,
        int      holdTicks
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenHaMotionSensorScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_motion_sensor_screen"));

    /**
     * range is sent as an eight-byte double, so any fractional value arrives exact. holdTicks uses
     * a VarInt, which takes one byte up to 127 and two up to 16383; for example, 20 takes one byte
     * and 200 takes two.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaMotionSensorScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      OpenHaMotionSensorScreenPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.DOUBLE,  OpenHaMotionSensorScreenPacket::range,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, OpenHaMotionSensorScreenPacket::holdTicks,
                    OpenHaMotionSensorScreenPacket::new);

    /**
     * Returns TYPE, valdalor:open_ha_motion_sensor_screen, for payload routing.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
