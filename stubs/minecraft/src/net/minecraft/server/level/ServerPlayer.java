// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server. Every chat, system and action-bar message it gets lands in {@link #received}. */
public class ServerPlayer extends Player {
    /** Where received messages go besides {@link #received} (the launcher prints them). */
    public static volatile BiConsumer<ServerPlayer, Component> MESSAGE_SINK;
    public final List<Component> received = new CopyOnWriteArrayList<>();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public int permissionLevel;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        receive(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        receive(message);
    }

    private void receive(Component message) {
        received.add(message);
        BiConsumer<ServerPlayer, Component> sink = MESSAGE_SINK;
        if (sink != null) sink.accept(this, message);
    }
}
