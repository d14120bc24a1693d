/*
 * Carries a light switch's requested brightness and on/off flag from the client to the block
 * entity at a position. The codec writes the three fields in declaration order. handle checks the
 * sender, then on the server thread looks up the block entity within reach, confirms ownership and
 * passes both values to setBrightness in a single call. A packet that fails any check is dropped
 * with no reply.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaLightSwitchBlockEntity;
import com.valdalor.network.HaGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent from client to server to set a light switch's brightness (in percent)
 * together with its on/off state. Ownership is enforced server-side.
 */
public record SetHaLightBrightnessPacket(BlockPos pos, int brightnessPct, boolean on) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetHaLightBrightnessPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_light_brightness"));

    /**
     * Wire order is position, brightness, then flag; a percentage below 128, such as 75, fits in
     * one VAR_INT byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaLightBrightnessPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaLightBrightnessPacket::pos,
                    ByteBufCodecs.VAR_INT, SetHaLightBrightnessPacket::brightnessPct,
                    ByteBufCodecs.BOOL, SetHaLightBrightnessPacket::on,
                    SetHaLightBrightnessPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaLightBrightnessPacket msg, IPayloadContext ctx) {
        // Only a ServerPlayer sender is handled; anything else returns before any work is queued.
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        ctx.enqueueWork(() -> {
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaLightSwitchBlockEntity be)) return;
            if (!be.isOwnedBy(player)) return;
            be.setBrightness(msg.brightnessPct(), msg.on());
        });
    }
}
