// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.material;

/** The fluid in a block; there are no fluids here, so every block holds the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
