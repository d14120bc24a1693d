// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    /** True when the use took effect. */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
