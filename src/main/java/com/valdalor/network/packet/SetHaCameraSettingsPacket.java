/*
 * Handles a client request to update a camera block's settings. The payload carries a camera id, a
 * friendly name, yaw, pitch, an interval in seconds, and an enabled flag. The codec delegates to
 * private write and read methods that must handle the seven fields in the same order. On the main
 * thread, the handler checks that the position resolves to an HaCameraBlockEntity owned by the
 * sender before passing every field to setSettings.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetHaCameraSettingsPacket(
        BlockPos pos,
        String cameraId,
        String friendlyName,
        float yaw,
        float pitch,
        int intervalSeconds,
        boolean enabled
) implements CustomPacketPayload {

    public static final Type<SetHaCameraSettingsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_camera_settings")
    );

    /**
     * Uses StreamCodec.of with a hand-written write and read, so every new field needs an added
     * line in both methods, at the same position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaCameraSettingsPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> write(buf, packet),
                    buf -> read(buf)
            );

    private static void write(RegistryFriendlyByteBuf buf, SetHaCameraSettingsPacket packet) {
        BlockPos.STREAM_CODEC.encode(buf, packet.pos());
        ByteBufCodecs.STRING_UTF8.encode(buf, packet.cameraId());
        ByteBufCodecs.STRING_UTF8.encode(buf, packet.friendlyName());
        // FLOAT writes four raw bytes, so yaw and pitch arrive as any float the client sent,
        // including NaN or values outside a normal angle range.
        ByteBufCodecs.FLOAT.encode(buf, packet.yaw());
        ByteBufCodecs.FLOAT.encode(buf, packet.pitch());
        // VAR_INT keeps small intervals short; for example, 30 seconds takes one byte. Zero and
        // negative values pass through the codec unchanged.
        ByteBufCodecs.VAR_INT.encode(buf, packet.intervalSeconds());
        ByteBufCodecs.BOOL.encode(buf, packet.enabled());
    }

    private static SetHaCameraSettingsPacket read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        String cameraId = ByteBufCodecs.STRING_UTF8.decode(buf);
        String friendlyName = ByteBufCodecs.STRING_UTF8.decode(buf);
        float yaw = ByteBufCodecs.FLOAT.decode(buf);
        float pitch = ByteBufCodecs.FLOAT.decode(buf);
        int intervalSeconds = ByteBufCodecs.VAR_INT.decode(buf);
        boolean enabled = ByteBufCodecs.BOOL.decode(buf);
        return new SetHaCameraSettingsPacket(pos, cameraId, friendlyName, yaw, pitch, intervalSeconds, enabled);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Requests from non-server players, other block entity types, or non-owners return without a
     * reply.
     */
    public static void handle(SetHaCameraSettingsPacket payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        context.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, payload.pos());
            if (!(be instanceof HaCameraBlockEntity camera)) return;
            if (!camera.isOwnedBy(player)) return;
            // All values go to setSettings exactly as decoded. This handler does no clamping of
            // the angles or the interval, so any limits must be applied inside the camera block
            // entity.
            camera.setSettings(payload.cameraId(), payload.friendlyName(), payload.yaw(), payload.pitch(), payload.intervalSeconds(), payload.enabled());
        });
    }
}
