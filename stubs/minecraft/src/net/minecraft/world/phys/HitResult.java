// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.phys;

/** What a ray hit. */
public abstract class HitResult {
    public enum Type {
        MISS, BLOCK
    }
}
