// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
