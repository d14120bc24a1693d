// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.commands;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Who runs a command: a player (messages go to their chat) or the console (player null, printed, permission 4). */
public class CommandSourceStack {
    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, ServerLevel level) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return player == null || player.permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println(message.getString());
    }
}
