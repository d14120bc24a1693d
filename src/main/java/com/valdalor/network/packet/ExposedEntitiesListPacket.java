/*
 * Server-to-client payload listing exposed entities for a block position as three parallel string
 * lists. The static factory splits a list of HaEntity values so that index i in every list
 * describes the same entity. The codec then writes the position followed by the three lists, each
 * on its own.
 */
package com.valdalor.network.packet;

import com.valdalor.protocol.HaEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: exposed entities as parallel lists of ids, domains and friendly names.
 */
public record ExposedEntitiesListPacket(
    BlockPos pos,
    List<String> entityIds,
    List<String> domains,
    List<String> friendlyNames
) implements CustomPacketPayload {

    public static final Type<ExposedEntitiesListPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "exposed_entities_list"));

    /**
     * Each list is written with its own length prefix, so nothing in the codec checks that the
     * three lengths match; only the factory keeps them aligned.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExposedEntitiesListPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,                              ExposedEntitiesListPacket::pos,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                                                               ExposedEntitiesListPacket::entityIds,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                                                               ExposedEntitiesListPacket::domains,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
                                                               ExposedEntitiesListPacket::friendlyNames,
            ExposedEntitiesListPacket::new
        );

    /**
     * Walks the entities once in list order and appends to all three lists per entity; an empty
     * input yields three empty lists. Example: entities [a, b] give ids [a.entityId, b.entityId],
     * and the domains and names in that same order.
     */
    public static ExposedEntitiesListPacket of(BlockPos pos, List<HaEntity> entities) {
        // Each list is presized to the entity count so filling never regrows it.
        List<String> ids     = new ArrayList<>(entities.size());
        List<String> domains = new ArrayList<>(entities.size());
        List<String> names   = new ArrayList<>(entities.size());
        for (HaEntity state : entities) {
            ids.add(state.entityId());
            domains.add(state.domain());
            names.add(state.friendlyName());
        }
        return new ExposedEntitiesListPacket(pos, ids, domains, names);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
