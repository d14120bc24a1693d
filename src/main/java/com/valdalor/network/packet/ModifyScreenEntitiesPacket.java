/*
 * Changes the list of extra entities shown on a sensor screen at a client's request, then
 * refreshes that client's screen. The handler guards on a server player, a sensor screen block
 * entity at the position and ownership. It then applies the add or remove and sends the full
 * screen state back in an OpenHaSensorBindScreenPacket.
 */
package com.valdalor.network.packet;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.network.HaGuards;
import com.valdalor.protocol.HaMsg;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→Server: add or remove one extra display entity from an HA Sensor Screen.
 * <ul>
 *   <li>{@code add=true} — append {@code entityId} to {@code extraEntityIds}.</li>
 *   <li>{@code add=false} — remove the last entry from {@code extraEntityIds}.</li>
 * </ul>
 */
public record ModifyScreenEntitiesPacket(
        BlockPos pos,
        boolean  add,
        String   entityId   // only used when add=true
) implements CustomPacketPayload {

    public static final Type<ModifyScreenEntitiesPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("valdalor", "modify_screen_entities"));

    /**
     * entityId is written even when add is false, so a removal request still carries a string,
     * which the handler ignores.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ModifyScreenEntitiesPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                                    ModifyScreenEntitiesPacket::pos,
                    net.minecraft.network.codec.ByteBufCodecs.BOOL,           ModifyScreenEntitiesPacket::add,
                    net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8,    ModifyScreenEntitiesPacket::entityId,
                    ModifyScreenEntitiesPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ModifyScreenEntitiesPacket payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // The lookup and the changes are deferred to the server's main thread.
        context.enqueueWork(() -> {
            var be = HaGuards.reachableBlockEntity(player, payload.pos());
            // Anything other than a sensor screen block entity, including null, stops the work
            // here.
            if (!(be instanceof HaSensorScreenBlockEntity screen)) return;
            if (!screen.isOwnedBy(player)) return;

            if (payload.add()) {
                // addExtra reports failure by returning a non-null string, which HaMsg.resolve
                // turns into displayable text. Null means the add went through.
                String err = screen.addExtra(player, payload.entityId());
                if (err != null) {
                    // Passing true shows the message on the action bar rather than in chat.
                    player.displayClientMessage(HaMsg.resolve(err), true);
                }
            } else {
                // No entity id is used on this path; the last entry is dropped.
                screen.removeLastExtra();
            }

            // The refresh is sent after both branches, including a failed add, so the client's
            // screen is always rebuilt from server state. Optional.ofNullable turns a screen with
            // no bound entity into an empty Optional.
            PacketDistributor.sendToPlayer(player,
                    new OpenHaSensorBindScreenPacket(
                            payload.pos(),
                            Optional.ofNullable(screen.getBoundEntityId()),
                            screen.getSettings(),
                            screen.getExtraEntityIds()));
        });
    }
}
