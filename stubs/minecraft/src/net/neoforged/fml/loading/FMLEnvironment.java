// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the launcher sets CLIENT (a game client with its integrated server). */
    public static Dist dist = Dist.CLIENT;
}
