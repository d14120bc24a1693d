// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.components.events;

/** Receives the player's mouse and keyboard input while its screen is open. */
public interface GuiEventListener {
    void setFocused(boolean focused);
}
