// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while a widget is hovered. */
public final class Tooltip {
    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
