/*
 * Client-to-server request to add an entity id to a controller block at a position. The handler
 * runs on the server thread via enqueueWork, finds the block entity through
 * HaGuards.reachableBlockEntity, and acts only for the controller's owner. Every attempt that
 * passes those checks gets an HaControllerAddResultPacket reply. On success the handler also sends
 * an HaControllerStatePacket built from the entity's cached state in the player's connection, so
 * the client can show the new entry straight away.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AddControllerEntityPacket(BlockPos pos, String entityId) implements CustomPacketPayload {

    public static final Type<AddControllerEntityPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "add_controller_entity"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AddControllerEntityPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, AddControllerEntityPacket::pos,
                    ByteBufCodecs.STRING_UTF8, AddControllerEntityPacket::entityId,
                    AddControllerEntityPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AddControllerEntityPacket msg, IPayloadContext ctx) {
        // Returns at once unless the sender is a ServerPlayer, so nothing is queued for non-server
        // contexts; the pattern also gives the lambda a typed player.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, msg.pos());
            // A null or wrong-typed block entity fails the instanceof test and ends handling, as
            // does a player who is not the owner.
            if (!(be instanceof HaControllerBlockEntity controller) || !controller.isOwnedBy(player)) return;

            // tryAdd returns null on success and an error message otherwise; that one null test
            // drives both the success flag and the Optional error in the reply.
            String error = controller.tryAdd(player, msg.entityId());
            PacketDistributor.sendToPlayer(player, new HaControllerAddResultPacket(
                    msg.pos(), error == null, msg.entityId(), Optional.ofNullable(error)));
            if (error == null) {
                // The state packet goes out only if the player has a connection and its entity
                // cache holds the id; Optional.map turns a null get result into empty, so a
                // missing cache entry sends nothing.
                HaConnectionManager.getConnection(player.getUUID())
                        .map(c -> c.entityCache().get(msg.entityId()))
                        .ifPresent(state -> PacketDistributor.sendToPlayer(player,
                                new HaControllerStatePacket(msg.pos(), state.entityId(),
                                        state.domain(), state.friendlyName(), state.state())));
            }
        });
    }
}
