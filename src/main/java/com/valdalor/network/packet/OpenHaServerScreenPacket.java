/*
 * Describes a status screen for a server block, as a custom payload with eight fields. The fields
 * are the position, whether the block is configured, a status name, an entity count, an optional
 * error, an optional masked host, an access mode string and a list of invited names. The codec
 * delegates to the private write and read methods. Those methods must handle the same fields in
 * the same order, because the byte stream has no field tags.
 */
package com.valdalor.network.packet;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenHaServerScreenPacket(
        BlockPos pos,
        boolean configured,
        String statusName,
        int entityCount,
        Optional<String> error,
        Optional<String> maskedHost,
        String accessMode,
        List<String> invitedNames
) implements CustomPacketPayload {

    public static final Type<OpenHaServerScreenPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "open_ha_server_screen")
    );

    /**
     * Built with StreamCodec.of over hand-written write and read methods rather than composite. A
     * new record component needs a matching line in both methods, at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenHaServerScreenPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> write(buf, packet),
                    buf -> read(buf)
            );

    private static void write(RegistryFriendlyByteBuf buf, OpenHaServerScreenPacket packet) {
        BlockPos.STREAM_CODEC.encode(buf, packet.pos());
        ByteBufCodecs.BOOL.encode(buf, packet.configured());
        ByteBufCodecs.STRING_UTF8.encode(buf, packet.statusName());
        // VAR_INT keeps small non-negative counts short; for example, 5 takes one byte and 300
        // takes two. A negative value always takes five bytes.
        ByteBufCodecs.VAR_INT.encode(buf, packet.entityCount());
        // Each optional is written as a presence flag, followed by the string only when the value
        // is present. An empty error therefore costs one byte.
        ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8).encode(buf, packet.error());
        ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8).encode(buf, packet.maskedHost());
        ByteBufCodecs.STRING_UTF8.encode(buf, packet.accessMode());
        // Unlike the sensor bind packet, this list has no size cap, so any number of invited names
        // is accepted in either direction.
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.invitedNames());
    }

    private static OpenHaServerScreenPacket read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        boolean configured = ByteBufCodecs.BOOL.decode(buf);
        String statusName = ByteBufCodecs.STRING_UTF8.decode(buf);
        int entityCount = ByteBufCodecs.VAR_INT.decode(buf);
        Optional<String> error = ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8).decode(buf);
        Optional<String> maskedHost = ByteBufCodecs.optional(ByteBufCodecs.STRING_UTF8).decode(buf);
        String accessMode = ByteBufCodecs.STRING_UTF8.decode(buf);
        List<String> invitedNames = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
        return new OpenHaServerScreenPacket(pos, configured, statusName, entityCount, error, maskedHost, accessMode, invitedNames);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
