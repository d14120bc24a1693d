/*
 * Answers a client's request for the entities it may pick for a block. On the main thread, the
 * handler resolves the block, and browsableDomainFilterFor turns its type and ownership into a
 * predicate on entity domains. The handler then asks the player's connection for its entity list
 * asynchronously, keeps only the entities whose domain passes the filter, and sends an
 * ExposedEntitiesListPacket back from the server thread. A missing connection or a failed listing
 * still produces a reply, with an empty list.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaActionBlockEntity;
import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.block.entity.HaCoverBlockEntity;
import com.valdalor.block.entity.HaLightSwitchBlockEntity;
import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
import com.valdalor.block.entity.HaSensorBlockEntity;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.HaThermostatBlockEntity;
import com.valdalor.block.entity.HaVacuumDockBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.HaGuards;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestExposedEntitiesPacket(BlockPos pos) implements CustomPacketPayload {

    public static final Type<RequestExposedEntitiesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "request_exposed_entities")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestExposedEntitiesPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestExposedEntitiesPacket::pos,
                    RequestExposedEntitiesPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestExposedEntitiesPacket payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, payload.pos());
            // A null filter means the block is not one of the supported types or is not owned by
            // the player. In that case nothing is sent back at all.
            Predicate<String> domainFilter = browsableDomainFilterFor(be, player);
            if (domainFilter == null) return;

            // Connections are looked up by the player's UUID, not by the block. The empty branch
            // replies immediately, because it is already running on the main thread.
            HaConnectionManager.getConnection(player.getUUID()).ifPresentOrElse(
                    connection -> connection.listEntities().whenComplete((entities, error) -> {
                        // On error the entity list is treated as empty rather than partial. For
                        // example, a failed listing yields List.of(), so the client sees the same
                        // result as having no entities.
                        List<HaEntity> safeEntities = error == null
                                ? entities.stream().filter(entity -> domainFilter.test(entity.domain())).toList()
                                : List.of();
                        // whenComplete may fire on the connection's thread, so the send is
                        // rescheduled onto the server thread.
                        player.getServer().execute(() -> PacketDistributor.sendToPlayer(player,
                                ExposedEntitiesListPacket.of(payload.pos(), safeEntities)));
                    }),
                    () -> PacketDistributor.sendToPlayer(player,
                            ExposedEntitiesListPacket.of(payload.pos(), List.of()))
            );
        });
    }

    /**
     * The instanceof chain is checked top to bottom, and the first type that matches and is owned
     * decides the filter. An owned controller or sensor screen accepts any known domain, while
     * each device block accepts only domains with its matching capability.
     */
    private static Predicate<String> browsableDomainFilterFor(BlockEntity be, ServerPlayer player) {
        if (be instanceof HaControllerBlockEntity controller && controller.isOwnedBy(player)) {
            return DomainCapability::isKnownDomain;
        }
        if (be instanceof HaLightSwitchBlockEntity lightSwitch && lightSwitch.isOwnedBy(player)) {
            return DomainCapability.TOGGLE::supports;
        }
        if (be instanceof HaSensorScreenBlockEntity screen && screen.isOwnedBy(player)) {
            return DomainCapability::isKnownDomain;
        }
        if (be instanceof HaSensorBlockEntity sensor && sensor.isOwnedBy(player)) {
            // A sensor block accepts domains that can report on/off state, plus the literal domain
            // "sensor".
            return domain -> DomainCapability.READ_ON_OFF_STATE.supports(domain) || "sensor".equals(domain);
        }
        if (be instanceof HaActionBlockEntity action && action.isOwnedBy(player)) {
            return domain -> DomainCapability.TRIGGER.supports(domain) || DomainCapability.PRESENCE.supports(domain);
        }
        if (be instanceof HaCoverBlockEntity cover && cover.isOwnedBy(player)) {
            return DomainCapability.SET_POSITION::supports;
        }
        if (be instanceof HaThermostatBlockEntity thermostat && thermostat.isOwnedBy(player)) {
            return DomainCapability.SET_TEMPERATURE::supports;
        }
        if (be instanceof HaMediaPlayerBlockEntity mediaPlayer && mediaPlayer.isOwnedBy(player)) {
            return DomainCapability.MEDIA_CONTROL::supports;
        }
        if (be instanceof HaVacuumDockBlockEntity vacuumDock && vacuumDock.isOwnedBy(player)) {
            return DomainCapability.VACUUM_CONTROL::supports;
        }
        // Returns null for a null block entity, an unlisted type, or a block the player does not
        // own.
        return null;
    }
}
