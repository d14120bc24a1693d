// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.chat;

/** What a component says before its siblings: literal text or a translation. */
public interface ComponentContents {
    String text();

    record Literal(String text) implements ComponentContents {
    }
}
