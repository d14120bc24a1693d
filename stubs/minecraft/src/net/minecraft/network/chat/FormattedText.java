// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The plain text, translated. */
    String getString();
}
