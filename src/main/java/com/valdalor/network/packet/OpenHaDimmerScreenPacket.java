/*
 * Opens the dimmer block GUI on a client with the entity id, brightness, an on flag and two
 * support flags, tagged with the block position.
 */
package com.valdalor.network.packet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server→Client: open the HA Dimmer block GUI. */
public record OpenHaDimmerScreenPacket(
        BlockPos pos,
        String   entityId,
        int      brightnessPct,    // 0-100
        boolean  on,
        boolean  supportsColor,
        boolean  supportsColorTemp
) implements CustomPacketPayload {

    /**
     * Registered as valdalor:open_ha_dimmer_screen.
     */
    public static final CustomPacketPayload.Type<OpenHaDimmerScreenPacket> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_dimmer_screen"));

    /**
     * The codec does not clamp brightnessPct: an out-of-range value is sent as given, and 0 to 100
     * takes one byte. The three booleans take one byte each. Because they share a type, swapping
     * the supportsColor and supportsColorTemp entries here would swap their values on the wire
     * without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaDimmerScreenPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                      OpenHaDimmerScreenPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8, OpenHaDimmerScreenPacket::entityId,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, OpenHaDimmerScreenPacket::brightnessPct,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,    OpenHaDimmerScreenPacket::on,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,    OpenHaDimmerScreenPacket::supportsColor,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,    OpenHaDimmerScreenPacket::supportsColorTemp,
                    OpenHaDimmerScreenPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
