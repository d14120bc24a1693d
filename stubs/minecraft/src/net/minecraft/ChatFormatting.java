// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft;

/** Text colours; the stand-in keeps them on components but prints plain text. */
public enum ChatFormatting {
    DARK_AQUA, GRAY
}
