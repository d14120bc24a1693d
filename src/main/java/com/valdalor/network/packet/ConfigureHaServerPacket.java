/*
 * Client-to-server request carrying a URL and token for the server block at a position. On the
 * server thread it checks reach and ownership, then passes the url and token to
 * HaConnectionManager.configure along with a result callback. The callback re-posts onto the
 * server's executor before calling applyConfigureResult, so the block entity is touched only on
 * the server thread whichever thread delivers the result.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.network.HaConnectionManager;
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

public record ConfigureHaServerPacket(BlockPos pos, String url, String token) implements CustomPacketPayload {

    public static final Type<ConfigureHaServerPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "configure_ha_server"));

    /**
     * Both strings are read as unbounded-default UTF-8 strings in the order url then token, which
     * must match the record's constructor parameters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigureHaServerPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ConfigureHaServerPacket::pos,
                    ByteBufCodecs.STRING_UTF8, ConfigureHaServerPacket::url,
                    ByteBufCodecs.STRING_UTF8, ConfigureHaServerPacket::token,
                    ConfigureHaServerPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ConfigureHaServerPacket msg, IPayloadContext ctx) {
        // Returns before queuing anything unless the sender is a ServerPlayer.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, msg.pos());
            // Only the owner of a reachable HaServerBlockEntity gets to start a configure; every
            // other case returns without a reply.
            if (!(be instanceof HaServerBlockEntity server) || !server.isOwnedBy(player)) return;
            // The result is applied back on the server thread.
            HaConnectionManager.configure(player, msg.url(), msg.token(),
                    result -> player.getServer().execute(() -> server.applyConfigureResult(player, result)));
        });
    }
}
