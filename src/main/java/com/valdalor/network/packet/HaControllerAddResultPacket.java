/*
 * Server-to-client payload reporting whether adding an entity to a controller succeeded, sent by
 * AddControllerEntityPacket's handler. It carries the block position, the success flag, the
 * requested entity id, and an error that the sender fills only when the add failed.
 */
package com.valdalor.network.packet;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server -> client. Pushed after an add-entity attempt. */
public record HaControllerAddResultPacket(
    BlockPos pos,
    boolean success,
    String entityId,
    Optional<String> error
) implements CustomPacketPayload {

    public static final Type<HaControllerAddResultPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "ha_controller_add_result"));

    /**
     * Unlike BindResultPacket, the entity id is a plain string rather than an optional one,
     * because the sender echoes the requested id on both success and failure.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HaControllerAddResultPacket> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC,                             HaControllerAddResultPacket::pos,
            ByteBufCodecs.BOOL,                                HaControllerAddResultPacket::success,
            ByteBufCodecs.STRING_UTF8,                         HaControllerAddResultPacket::entityId,
            ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), HaControllerAddResultPacket::error,
            HaControllerAddResultPacket::new
        );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
