/*
 * Lets a client ask the server to run a playback action on a media player block. The handler first
 * checks that the sender is a server player. It then defers the block entity lookup, the ownership
 * check and the control call to the server's main thread through enqueueWork.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→Server: send a playback control action to a media player block.
 */
public record MediaControlPacket(BlockPos pos, String action) implements CustomPacketPayload {

    public static final Type<MediaControlPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "media_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MediaControlPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                                     MediaControlPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8,     MediaControlPacket::action,
                    MediaControlPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs when the payload arrives. Any failed check returns silently, so the client gets no
     * error back.
     */
    public static void handle(MediaControlPacket payload, IPayloadContext context) {
        // Only a ServerPlayer sender is handled. The pattern variable also makes the player
        // available inside the queued lambda.
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Block entity access is queued here rather than done directly, so it runs on the thread
        // that owns the level.
        context.enqueueWork(() -> {
            var be = HaGuards.reachableBlockEntity(player, payload.pos());
            // A null lookup result, or a block entity of another type, fails this instanceof and
            // ends the work.
            if (!(be instanceof HaMediaPlayerBlockEntity media)) return;
            // Only the owner can control the block. Requests from anyone else are ignored without
            // a message.
            if (!media.isOwnedBy(player)) return;
            // The action string is passed on unchanged; control decides what it means.
            media.control(payload.action());
        });
    }
}
