/*
 * Client-to-server request to call a named service on one entity through a controller block. On
 * the server thread the handler requires, in order, a reachable controller, ownership, the entity
 * being among the controller's bound ids, and the service passing
 * HaGuards.isAllowedControllerService. Any failed check drops the request with no reply. When all
 * pass and the player has a connection, it derives the domain from the entity id and calls the
 * service with an empty data map.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;
import com.valdalor.protocol.HaEntity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: call an allowed service on a bound entity. */
public record ControlEntityPacket(BlockPos pos, String entityId, String service) implements CustomPacketPayload {

    public static final Type<ControlEntityPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "control_entity"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ControlEntityPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,  ControlEntityPacket::pos,
            ByteBufCodecs.STRING_UTF8, ControlEntityPacket::entityId,
            ByteBufCodecs.STRING_UTF8, ControlEntityPacket::service,
            ControlEntityPacket::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ControlEntityPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, msg.pos());

            // A null or non-controller block entity ends handling here.
            if (!(be instanceof HaControllerBlockEntity controller)) return;

            // Only the controller's owner may use it
            if (!controller.isOwnedBy(player)) return;

            // The entity must be bound to the controller
            // and the service must be on the allow-list
            if (!controller.getBoundEntityIds().contains(msg.entityId())) return;
            // The service name is client-supplied text, so it is only forwarded after passing the
            // allow-list check.
            if (!HaGuards.isAllowedControllerService(msg.service())) return;

            HaConnectionManager.getConnection(player.getUUID()).ifPresent(connection -> {
                // The domain is derived on the server from the entity id rather than taken from
                // the client, so the domain and entity cannot be mismatched by the request.
                String domain = HaEntity.domainOf(msg.entityId());
                // Map.of() supplies an empty, immutable data map, so only argument-free service
                // calls are possible through this packet; no result is reported back to the
                // player.
                connection.callService(domain, msg.service(), msg.entityId(), Map.of());
            });
        });
    }
}
