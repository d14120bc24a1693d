// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.util;

/** A line of text made ready for drawing (the client's Font gives its own implementation). */
public interface FormattedCharSequence {
}
