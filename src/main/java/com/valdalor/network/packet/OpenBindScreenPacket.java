/*
 * Tells a client to open the entity bind screen for a block, carrying the bind kind, any currently
 * bound entity id and the bind options. The composite codec chains four codecs: the position
 * codec, an ordinal mapper for the kind, an optional string and the codec that BindOptions
 * supplies.
 */
package com.valdalor.network.packet;

import com.valdalor.protocol.BindKind;
import com.valdalor.protocol.BindOptions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server→Client: opens the entity bind screen.
 * {@code kind} tells the client which semantic flavour to show.
 */
public record OpenBindScreenPacket(
        BlockPos pos,
        BindKind kind,
        Optional<String> currentEntityId,
        BindOptions options
) implements CustomPacketPayload {

    public static final Type<OpenBindScreenPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "open_bind_screen"));

    /**
     * kind is sent as its ordinal, so BindKind's constant order must match on client and server.
     * Reordering the constants changes what a received number means, and an ordinal outside the
     * values array makes decoding throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBindScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenBindScreenPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.idMapper(
                            i -> BindKind.values()[i], BindKind::ordinal), OpenBindScreenPacket::kind,
                    net.minecraft.network.codec.ByteBufCodecs.optional(
                            net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8), OpenBindScreenPacket::currentEntityId,
                    BindOptions.STREAM_CODEC, OpenBindScreenPacket::options,
                    OpenBindScreenPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
