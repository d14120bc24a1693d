// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.util;

/** Values with a lower-case serialized name (enum property values). */
public interface StringRepresentable {
    String getSerializedName();
}
