/*
 * Describes a client-side screen for choosing which entity a block position is bound to, as a
 * custom payload identified by TYPE. The payload carries the position, the currently bound entity
 * id if one exists, the block's ScreenSettings, and extra entity ids. STREAM_CODEC writes and
 * reads these fields in the order they are listed.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.ScreenSettings;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenHaSensorBindScreenPacket(
        BlockPos pos,
        Optional<String> currentEntityId,
        ScreenSettings settings,
        List<String> extraEntityIds
) implements CustomPacketPayload {

    public static final Type<OpenHaSensorBindScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_sensor_bind_screen")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaSensorBindScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenHaSensorBindScreenPacket::pos,
                    ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8), OpenHaSensorBindScreenPacket::currentEntityId,
                    ScreenSettings.STREAM_CODEC, OpenHaSensorBindScreenPacket::settings,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), OpenHaSensorBindScreenPacket::extraEntityIds,
                    OpenHaSensorBindScreenPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
