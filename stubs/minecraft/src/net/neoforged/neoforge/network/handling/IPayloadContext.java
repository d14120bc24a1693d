// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the ServerPlayer on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's game thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
