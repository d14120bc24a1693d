/*
 * Carries a media player's volume from the client to the server. After confirming the sender is a
 * server player, handle queues work that looks up the reachable block entity and requires it to be
 * a media player owned by the sender. It then forwards the percentage to setVolume; this packet
 * applies no bounds of its own.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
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
 * Sent from client to server to set a Ha Media Player's playback volume
 * in percent. Ownership is enforced server-side.
 */
public record SetMediaVolumePacket(BlockPos pos, int volumePct) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetMediaVolumePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_media_volume"));

    /**
     * Position precedes volume; values from 0 to 127, which covers every percentage, encode as a
     * single VAR_INT byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMediaVolumePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetMediaVolumePacket::pos,
                    ByteBufCodecs.VAR_INT, SetMediaVolumePacket::volumePct,
                    SetMediaVolumePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetMediaVolumePacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        ctx.enqueueWork(() -> {
            // A lookup that yields null or another type fails the pattern match, and the packet is
            // ignored.
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaMediaPlayerBlockEntity be)) return;
            if (!be.isOwnedBy(player)) return;
            be.setVolume(msg.volumePct());
        });
    }
}
