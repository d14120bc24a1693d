// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named kind of geometry; nothing is drawn here, so it only carries its name. */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
