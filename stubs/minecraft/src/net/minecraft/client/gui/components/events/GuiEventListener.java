// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.components.events;

/** Receives the player's mouse and keyboard input while its screen is open. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
