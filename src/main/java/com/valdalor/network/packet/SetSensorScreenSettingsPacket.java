/*
 * Sends a full set of sensor screen options from client to server in one packet. The nested
 * ScreenSettings codec decodes the settings object after the position. Once on the server thread,
 * handle requires a reachable HaSensorScreenBlockEntity owned by the sender before applySettings
 * receives the whole object, so all options the record holds are applied together. An invalid or
 * foreign target is ignored without a reply.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetSensorScreenSettingsPacket(BlockPos pos, ScreenSettings settings) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SetSensorScreenSettingsPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("valdalor", "set_sensor_screen_settings")
    );

    /**
     * Field order here fixes wire order: a position, then whatever ScreenSettings.STREAM_CODEC
     * writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSensorScreenSettingsPacket> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            SetSensorScreenSettingsPacket::pos,
            ScreenSettings.STREAM_CODEC,
            SetSensorScreenSettingsPacket::settings,
            SetSensorScreenSettingsPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetSensorScreenSettingsPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        ctx.enqueueWork(() -> {
            if (!(HaGuards.reachableBlockEntity(player, pkt.pos()) instanceof HaSensorScreenBlockEntity be)) return;
            if (!be.isOwnedBy(player)) return;

            be.applySettings(pkt.settings());
        });
    }
}
