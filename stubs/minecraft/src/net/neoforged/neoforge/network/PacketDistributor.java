// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends payloads between the integrated server and the local client: each payload is written with its
 * registered codec into a fresh buffer, read back, and handed to the other side's registered handler.
 * Only the local player has a client, so payloads for other players are dropped.
 */
public class PacketDistributor {
    private static final Logger LOGGER = LoggerFactory.getLogger("PacketDistributor");

    private record Context(Player player, Executor executor) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            executor.execute(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    LOGGER.error("Payload work failed", e);
                    done.completeExceptionally(e);
                }
            });
            return done;
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || !mc.player.getUUID().equals(player.getUUID())) return;
        deliver(PayloadRegistrar.TO_CLIENT, mc.player, mc::execute, payload, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null || mc == null || mc.player == null ? null
                : server.getPlayerList().getPlayer(mc.player.getUUID());
        if (player == null) {
            LOGGER.warn("No server to send {} to", payload.type().id());
            return;
        }
        deliver(PayloadRegistrar.TO_SERVER, player, server::execute, payload, more);
    }

    /**
     * The chunk argument is ignored here: every player in the same level gets the payload, while
     * NeoForge sends only to players whose client is tracking that chunk.
     */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... more) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.serverLevel() == level) sendToPlayer(player, payload, more);
        }
    }

    private static void deliver(Map<ResourceLocation, Registration<?>> handlers, Player receiver, Executor executor,
            CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(handlers, receiver, executor, payload);
        for (CustomPacketPayload p : more) deliver(handlers, receiver, executor, p);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Map<ResourceLocation, Registration<?>> handlers, Player receiver, Executor executor,
            CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Registration<CustomPacketPayload> registration = (Registration<CustomPacketPayload>) handlers.get(id);
        if (registration == null) throw new IllegalStateException("Payload " + id + " is not registered for this direction");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        CustomPacketPayload received;
        try {
            registration.codec().encode(buf, payload);
            received = registration.codec().decode(buf);
            if (buf.isReadable()) throw new IllegalStateException(buf.readableBytes() + " bytes left after reading");
        } catch (RuntimeException e) {
            LOGGER.error("Payload {} dropped: {}", id, e.toString());
            return;
        } finally {
            buf.release();
        }
        registration.handler().handle(received, new Context(receiver, executor));
    }
}
