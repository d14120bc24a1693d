package com.valdalor.network.packet;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;
import com.valdalor.protocol.HaMsg;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: invite (or uninvite) a player by name to the server block
 * owned by the sender. Only the owner can change invites.
 *
 * <p>The name resolves to a UUID against online players first, then the
 * server's profile cache. An unknown name or the sender's own name gets an
 * error reply; otherwise the invite is updated and the fresh access state is
 * sent back to the sender.
 *
 * <p>{@code invited} is the desired state: {@code true} invites, {@code false}
 * revokes.
 */
public record SetHaInvitePacket(BlockPos pos, String playerName, boolean invited) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetHaInvitePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_invite"));

    /**
     * Field order here is the wire order: position, name, flag. Both sides must use this codec, so
     * a reorder breaks older clients.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaInvitePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaInvitePacket::pos,
                    ByteBufCodecs.STRING_UTF8, SetHaInvitePacket::playerName,
                    ByteBufCodecs.BOOL, SetHaInvitePacket::invited,
                    SetHaInvitePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaInvitePacket msg, IPayloadContext ctx) {
        // Only a server player supplies the sender identity used below. Anything else is dropped
        // before work is queued.
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // Block entity and invite state are touched only inside this task, which NeoForge runs on
        // the main server thread.
        ctx.enqueueWork(() -> {
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaServerBlockEntity be)) return;
            // A wrong block type, an unreachable block or a non-owner is dropped silently, with no
            // error reply.
            if (!be.isOwnedBy(player)) return;
            // Trimming first makes a whitespace-only name count as empty, so it is ignored without
            // a reply.
            String name = msg.playerName().trim();
            if (name.isEmpty()) return;
            Optional<UUID> target = resolvePlayerName(player.getServer(), name);
            if (target.isEmpty()) {
                // Unknown name: only the sender is told.
                PacketDistributor.sendToPlayer(player,
                        HaAccessResultPacket.withError(msg.pos(), player,
                                Optional.of(HaMsg.key("err.no_player", name))));
                return;
            }
            // The check compares UUIDs, not names.
            if (target.get().equals(player.getUUID())) {
                // Inviting yourself is refused.
                PacketDistributor.sendToPlayer(player,
                        HaAccessResultPacket.withError(msg.pos(), player,
                                Optional.of(HaMsg.key("err.invite_self"))));
                return;
            }
            // The invite is stored under the sender's UUID, not under the block position.
            HaConnectionManager.setInvited(player.getUUID(), target.get(), msg.invited());
            // The reply is built after the update, so it already carries the new access state.
            PacketDistributor.sendToPlayer(player, HaAccessResultPacket.of(msg.pos(), player));
        });
    }

    /**
     * Looks the name up among online players, then in the server's profile
     * cache; empty when neither knows it.
     */
    private static Optional<UUID> resolvePlayerName(MinecraftServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return Optional.of(online.getUUID());
        // The profile cache can be absent. Then only online players resolve.
        if (server.getProfileCache() == null) return Optional.empty();
        return server.getProfileCache().get(name)
                .map(GameProfile::getId);
    }
}
