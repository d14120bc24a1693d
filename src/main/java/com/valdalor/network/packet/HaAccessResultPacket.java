/*
 * Server-to-client payload describing a player's access settings for a block position: the mode as
 * its enum name, the invited players as display names, and an optional error. The factories read
 * the settings from HaConnectionManager by the owner's UUID and turn each invited UUID into a
 * name. A name comes from an online player's profile first, then the server's profile cache, and
 * otherwise from the UUID's string form.
 */
package com.valdalor.network.packet;

import com.valdalor.network.HaConnectionManager;
import com.mojang.authlib.GameProfile;

import java.util.List;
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

/** Server -> client: a player's current access settings. */
public record HaAccessResultPacket(
    BlockPos pos,
    String accessMode,          // access mode name as a string
    List<String> invitedNames,  // resolved names for the UI list
    Optional<String> error
) implements CustomPacketPayload {

    public static final Type<HaAccessResultPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "ha_access_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HaAccessResultPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,                                  HaAccessResultPacket::pos,
            ByteBufCodecs.STRING_UTF8,                              HaAccessResultPacket::accessMode,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),  HaAccessResultPacket::invitedNames,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8),      HaAccessResultPacket::error,
            HaAccessResultPacket::new
        );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Convenience factory: current access state with no error. */
    public static HaAccessResultPacket of(BlockPos pos, ServerPlayer owner) {
        // Delegates with an empty error so both factories build the packet the same way.
        return withError(pos, owner, Optional.empty());
    }

    public static HaAccessResultPacket withError(BlockPos pos, ServerPlayer owner, Optional<String> error) {
        // mode().name() sends the enum constant's name, so renaming a constant changes the string
        // the client receives.
        var settings = HaConnectionManager.getAccessSettings(owner.getUUID());
        return new HaAccessResultPacket(
            pos,
            settings.mode().name(),
            resolveInvitedNames(owner),
            error
        );
    }

    /** Resolves invited players to names. Server-side only: PlayerList and ProfileCache exist only there. */
    public static List<String> resolveInvitedNames(ServerPlayer owner) {
        // Settings are looked up again here rather than passed in from withError, so the mode and
        // the invited names come from two separate lookups.
        var settings = HaConnectionManager.getAccessSettings(owner.getUUID());
        // Names keep the order of settings.invited(), and each invited UUID yields exactly one
        // name, duplicates included.
        return settings.invited().stream()
            .map(uuid -> resolveName(owner.getServer(), uuid))
            .toList();
    }

    private static String resolveName(MinecraftServer server, UUID uuid) {
        // An online player is checked first, so anyone currently connected is named from their
        // live profile without a cache lookup.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) return online.getGameProfile().getName();
        // A null profile cache or a missing entry both fall back to the UUID string, so an unknown
        // player appears as its 36-character hyphenated UUID.
        return server.getProfileCache() != null
            ? server.getProfileCache().get(uuid).map(GameProfile::getName).orElse(uuid.toString())
            : uuid.toString();
    }
}
