/*
 * Handles a client request to remove an entity id from a controller block. The payload carries the
 * block position and the id. On the main thread, the handler resolves the position through
 * HaGuards and acts only when the result is an HaControllerBlockEntity owned by the sender. It
 * then calls remove with the id exactly as it was received.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaControllerBlockEntity;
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

public record RemoveControllerEntityPacket(BlockPos pos, String entityId) implements CustomPacketPayload {

    public static final Type<RemoveControllerEntityPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "remove_controller_entity")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveControllerEntityPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RemoveControllerEntityPacket::pos,
                    ByteBufCodecs.STRING_UTF8, RemoveControllerEntityPacket::entityId,
                    RemoveControllerEntityPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The checks run in order: player type, block entity type, then ownership. Failing any one of
     * them returns without a reply, so the client gets no feedback about a rejected removal.
     */
    public static void handle(RemoveControllerEntityPacket payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, payload.pos());
            if (!(be instanceof HaControllerBlockEntity controller)) return;
            if (!controller.isOwnedBy(player)) return;
            // The id is passed through unchanged, with no trimming or domain check in this
            // handler. Whatever remove does with an unknown id is up to the controller.
            controller.remove(payload.entityId());
        });
    }
}
