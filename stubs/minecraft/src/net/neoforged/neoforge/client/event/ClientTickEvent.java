// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted on NeoForge.EVENT_BUS after each client tick. */
    public static class Post extends ClientTickEvent {
    }
}
