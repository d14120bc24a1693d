/*
 * Sends a motion sensor's new range and hold time from the client to the matching block entity.
 * The codec decodes the payload, and handle then runs its checks on the server thread in a fixed
 * order: reachability and type first, ownership second. It hands both values to setSettings
 * together. A rejected packet produces no reply and changes nothing.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaMotionSensorBlockEntity;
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
 * Sent from client to server to set a Ha Motion Sensor's detection range and
 * hold time in ticks. Ownership is enforced server-side.
 */
public record SetHaMotionSensorSettingsPacket(BlockPos pos, double range, int holdTicks) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetHaMotionSensorSettingsPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_motion_sensor_settings"));

    /**
     * The range travels as a full 8-byte double and the hold time as a VAR_INT; 100 ticks, which
     * is five seconds at the normal 20 ticks per second, fits in one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaMotionSensorSettingsPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaMotionSensorSettingsPacket::pos,
                    ByteBufCodecs.DOUBLE, SetHaMotionSensorSettingsPacket::range,
                    ByteBufCodecs.VAR_INT, SetHaMotionSensorSettingsPacket::holdTicks,
                    SetHaMotionSensorSettingsPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaMotionSensorSettingsPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        // Work is queued rather than run inline, so the block entity is read and changed on the
        // server thread.
        ctx.enqueueWork(() -> {
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaMotionSensorBlockEntity be)) return;
            if (!be.isOwnedBy(player)) return;
            be.setSettings(msg.range(), msg.holdTicks());
        });
    }
}
