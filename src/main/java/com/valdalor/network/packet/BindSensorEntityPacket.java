/*
 * Client-to-server request asking a sensor screen block to bind to an entity id. After the reach
 * and ownership checks on the server thread, the handler delegates entirely to tryBind and sends
 * no reply packet of its own.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BindSensorEntityPacket(BlockPos pos, String entityId) implements CustomPacketPayload {

    public static final Type<BindSensorEntityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "bind_sensor_entity"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BindSensorEntityPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, BindSensorEntityPacket::pos,
                    ByteBufCodecs.STRING_UTF8, BindSensorEntityPacket::entityId,
                    BindSensorEntityPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BindSensorEntityPacket msg, IPayloadContext ctx) {
        // Non-server senders are dropped before any work is queued on the main thread.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, msg.pos());
            // A null result from the reach lookup fails the instanceof test, so out-of-reach and
            // wrong-typed blocks are ignored alike, as are requests from non-owners.
            if (!(be instanceof HaSensorScreenBlockEntity sensor) || !sensor.isOwnedBy(player)) return;
            // The player is passed along together with the id, and this handler ignores whatever
            // tryBind returns.
            sensor.tryBind(player, msg.entityId());
        });
    }
}
