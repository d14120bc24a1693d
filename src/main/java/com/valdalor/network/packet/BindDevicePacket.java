/*
 * Client-to-server request to bind any block entity implementing HaBindable to one entity id with
 * a set of BindOptions. On the server thread the handler checks reach and ownership, sanitizes the
 * client's options, calls bind, and answers with a BindResultPacket whether the bind worked or
 * not. Both reply shapes carry currentOptions() read after the bind call, so the client receives
 * the options the block holds rather than the ones it sent.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaBindable;
import com.valdalor.network.HaGuards;
import com.valdalor.protocol.BindOptions;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BindDevicePacket(BlockPos pos, String entityId, BindOptions options) implements CustomPacketPayload {

    public static final Type<BindDevicePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "bind_device"));

    /**
     * Component order must match the record's constructor, because composite hands the decoded
     * values to BindDevicePacket::new by position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BindDevicePacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, BindDevicePacket::pos,
                    ByteBufCodecs.STRING_UTF8, BindDevicePacket::entityId,
                    BindOptions.STREAM_CODEC, BindDevicePacket::options,
                    BindDevicePacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BindDevicePacket msg, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        ctx.enqueueWork(() -> {
            BlockEntity be = HaGuards.reachableBlockEntity(player, msg.pos());
            // The check is on the HaBindable interface, so this one packet type serves every
            // bindable block kind.
            if (!(be instanceof HaBindable bindable) || !bindable.isOwnedBy(player)) return;

            BindOptions options = msg.options().sanitized();
            // bind returns null for success; a non-null string becomes the error text in the
            // reply.
            String error = bindable.bind(player.getUUID(), msg.entityId(), options);
            // Success echoes the requested id with no error; failure sends an empty id and the
            // error message.
            PacketDistributor.sendToPlayer(player, error == null
                    ? new BindResultPacket(msg.pos(), true,
                            Optional.of(msg.entityId()), bindable.currentOptions(),
                            Optional.empty())
                    : new BindResultPacket(msg.pos(), false,
                            Optional.empty(), bindable.currentOptions(),
                            Optional.of(error))
            );
        });
    }
}
