// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.material;

/** A block's colour on maps; accepted and unused here. */
public final class MapColor {
    public static final MapColor STONE = new MapColor();
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor COLOR_BLUE = new MapColor();
    public static final MapColor COLOR_BROWN = new MapColor();
    public static final MapColor COLOR_RED = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor();
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor();

    private MapColor() {
    }
}
