/*
 * Carries the requested manual-run state for a vacuum dock from client to server. handle keeps
 * only server-player senders and queues a single combined check on the server thread: the position
 * must yield a HaVacuumDockBlockEntity owned by the sender, and only then does setManualRunning
 * receive the flag. The flag states the wanted state rather than flipping it, so a repeated packet
 * sets the same value again.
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
 * Sent from client to server when the owner starts or stops a manual run of
 * the cleaner. Same owner-role gate as the other vacuum packets.
 */
public record SetVacuumManualRunPacket(BlockPos pos, boolean running)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetVacuumManualRunPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "valdalor", "set_vacuum_manual_run"));

    /**
     * One byte for the boolean follows the encoded position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetVacuumManualRunPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetVacuumManualRunPacket::pos,
                    ByteBufCodecs.BOOL, SetVacuumManualRunPacket::running,
                    SetVacuumManualRunPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetVacuumManualRunPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            // The && short-circuits, so isOwnedBy runs only once the pattern has bound be; a
            // failed check skips the update silently.
            if (HaGuards.reachableBlockEntity(player, msg.pos())
                    instanceof HaVacuumDockBlockEntity be && be.isOwnedBy(player)) {
                be.setManualRunning(msg.running());
            }
        });
    }
}
