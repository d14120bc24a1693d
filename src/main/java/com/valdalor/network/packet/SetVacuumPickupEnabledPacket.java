/*
 * Carries the wanted automatic item-pickup state of a vacuum dock from client to server. After the
 * server-player check, handle schedules work on the server thread that passes the flag to
 * setItemPickupEnabled, but only for a reachable dock owned by the sender. In any other case the
 * dock is unchanged and nothing is sent back. Because the flag is absolute, a resent packet does
 * not undo the previous one.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaVacuumDockBlockEntity;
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
 * Sent from client to server when the owner toggles automatic item pickup
 * in the dock menu. Same owner-role gate as the other vacuum packets.
 */
public record SetVacuumPickupEnabledPacket(BlockPos pos, boolean enabled)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetVacuumPickupEnabledPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "valdalor", "set_vacuum_pickup_enabled"));

    /**
     * Wire layout is the position, then one BOOL byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetVacuumPickupEnabledPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetVacuumPickupEnabledPacket::pos,
                    ByteBufCodecs.BOOL, SetVacuumPickupEnabledPacket::enabled,
                    SetVacuumPickupEnabledPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetVacuumPickupEnabledPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            // Type match and ownership share one condition; the short-circuit keeps isOwnedBy from
            // running when the lookup gives null or another type.
            if (HaGuards.reachableBlockEntity(player, msg.pos())
                    instanceof HaVacuumDockBlockEntity be && be.isOwnedBy(player)) {
                be.setItemPickupEnabled(msg.enabled());
            }
        });
    }
}
