// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
