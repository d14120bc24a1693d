/*
 * Carries a light color change from client to server: a flag choosing how the integer is read, and
 * the integer itself. handle gates on a server player, then on the server thread requires a
 * reachable light switch block entity owned by the sender before calling setColor with both fields
 * unchanged. Any failed check ends silently.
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
 * Sent from client to server to set the light's color: {@code colorTemp}
 * selects whether {@code value} is a color temperature or a color. The kind
 * is chosen by the caller. Ownership is enforced server-side.
 */
public record SetHaLightColorPacket(BlockPos pos, boolean colorTemp, int value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetHaLightColorPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "set_ha_light_color"));

    /**
     * The flag precedes the value on the wire. A packed RGB value such as 0xFFFFFF (16777215)
     * takes four VAR_INT bytes, while a negative int takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetHaLightColorPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SetHaLightColorPacket::pos,
                    ByteBufCodecs.BOOL, SetHaLightColorPacket::colorTemp,
                    ByteBufCodecs.VAR_INT, SetHaLightColorPacket::value,
                    SetHaLightColorPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetHaLightColorPacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;

        ctx.enqueueWork(() -> {
            // The pattern match rejects both a null lookup and a block entity of another type, so
            // setColor is reached only on a HaLightSwitchBlockEntity.
            if (!(HaGuards.reachableBlockEntity(player, msg.pos()) instanceof HaLightSwitchBlockEntity be)) return;
            if (!be.isOwnedBy(player)) return;
            be.setColor(msg.colorTemp(), msg.value());
        });
    }
}
