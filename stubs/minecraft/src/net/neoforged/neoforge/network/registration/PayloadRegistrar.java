// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records each payload type with its codec and handler, per direction; PacketDistributor delivers through them. */
public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    public static final Map<ResourceLocation, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    /**
     * The version is stored in each Registration, but nothing in this stub compares it; NeoForge
     * checks it against the other side when a connection is negotiated.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, new Registration<>(version, codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, new Registration<>(version, codec, handler));
    }

    private PayloadRegistrar add(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload.Type<?> type, Registration<?> registration) {
        if (TO_SERVER.containsKey(type.id()) || TO_CLIENT.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        map.put(type.id(), registration);
        return this;
    }
}
