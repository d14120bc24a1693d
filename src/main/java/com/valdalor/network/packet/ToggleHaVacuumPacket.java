/*
 * Asks the server to toggle a vacuum dock at a position; the packet holds nothing but that
 * position. handle drops senders that are not server players, then on the server thread calls
 * toggle only when the lookup yields a HaVacuumDockBlockEntity owned by the sender. With no target
 * state carried, the outcome depends on the dock's state when the queued work runs.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaVacuumDockBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent from the client to the server to toggle a Ha Vacuum dock block
 * entity. Only the owner of a reachable dock can do this.
 */
public record ToggleHaVacuumPacket(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ToggleHaVacuumPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "toggle_ha_vacuum"));

    /**
     * A one-field composite: the decoded position is passed straight to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleHaVacuumPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ToggleHaVacuumPacket::pos,
                    ToggleHaVacuumPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleHaVacuumPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            if (HaGuards.reachableBlockEntity(player, msg.pos())
                    instanceof HaVacuumDockBlockEntity be && be.isOwnedBy(player)) {
                be.toggle();
            }
        });
    }
}
