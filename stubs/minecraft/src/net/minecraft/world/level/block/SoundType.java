// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block;

/** A block's sound set; accepted and not played here. */
public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType NETHERITE_BLOCK = new SoundType();

    private SoundType() {
    }
}
