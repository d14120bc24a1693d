// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
