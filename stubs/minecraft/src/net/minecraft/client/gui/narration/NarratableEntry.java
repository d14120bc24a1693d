// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.narration;

/** Something a screen reader could announce; no narration here. */
public interface NarratableEntry {
}
