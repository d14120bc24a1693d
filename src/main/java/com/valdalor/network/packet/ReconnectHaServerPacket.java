/*
 * Handles a client request to reconnect a server block. The request arrives as a payload holding
 * only a block position. The handler resolves the position through HaGuards and accepts only an
 * HaServerBlockEntity that the sender owns and that is configured. It then asks
 * HaConnectionManager to reconnect for that player, and the callback hands the result back to the
 * block.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ReconnectHaServerPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ReconnectHaServerPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "reconnect_ha_server")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ReconnectHaServerPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ReconnectHaServerPacket::pos,
                    ReconnectHaServerPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ReconnectHaServerPacket payload, IPayloadContext context) {
        // Ends the handler when the context player is not a ServerPlayer, so the rest of the
        // method always has a server-side player.
        if (!(context.player() instanceof ServerPlayer player)) return;
        // enqueueWork defers the world lookup and block changes to the main game thread instead of
        // the network thread.
        context.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, payload.pos());
            // A null result or any other block entity type fails this pattern match, and the
            // request is then ignored.
            if (!(be instanceof HaServerBlockEntity server)) return;
            if (!server.isOwnedBy(player) || !server.isConfigured()) return;
            // The result callback may run off the main thread, so player.getServer().execute hops
            // back before applyConfigureResult touches the block entity.
            HaConnectionManager.reconnect(player, result ->
                    player.getServer().execute(() -> server.applyConfigureResult(player, result))
            );
        });
    }
}
