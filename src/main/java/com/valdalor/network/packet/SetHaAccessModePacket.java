/*
 * Handles a client request to change the sender's access mode through a server block. The payload
 * carries the block position and the mode name as a string. On the main thread, the handler checks
 * that the position resolves to an HaServerBlockEntity owned by the sender and parses the string
 * into PlayerAccessStore.AccessMode. It then stores the mode through HaConnectionManager and
 * replies with an HaAccessResultPacket built for that position and player.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;
import com.valdalor.network.PlayerAccessStore;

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

public record SetHaAccessModePacket(BlockPos pos, String mode) implements CustomPacketPayload {

    public static final Type<SetHaAccessModePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_access_mode")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaAccessModePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaAccessModePacket::pos,
                    ByteBufCodecs.STRING_UTF8, SetHaAccessModePacket::mode,
                    SetHaAccessModePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaAccessModePacket payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, payload.pos());
            if (!(be instanceof HaServerBlockEntity server)) return;
            if (!server.isOwnedBy(player)) return;
            // valueOf needs the exact constant name, and the match is case-sensitive. An unknown
            // or differently cased string throws IllegalArgumentException, which is caught so that
            // the request is dropped without a reply.
            PlayerAccessStore.AccessMode mode;
            try {
                mode = PlayerAccessStore.AccessMode.valueOf(payload.mode());
            } catch (IllegalArgumentException ignored) {
                return;
            }
            // The mode is keyed by the player's UUID, not by the block position, so the block only
            // gates who may make the change.
            HaConnectionManager.setAccessMode(player.getUUID(), mode);
            // The reply is sent only after a successful change, so every rejection path stays
            // silent.
            PacketDistributor.sendToPlayer(player, HaAccessResultPacket.of(payload.pos(), player));
        });
    }
}
