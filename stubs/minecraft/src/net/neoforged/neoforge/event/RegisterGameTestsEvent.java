// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.neoforged.bus.api.Event;

/** Mod-bus event collecting the classes whose @GameTest methods the runner runs. */
public class RegisterGameTestsEvent extends Event {
    private static final Set<Class<?>> CLASSES = new LinkedHashSet<>();

    public void register(Class<?> testHolder) {
        synchronized (CLASSES) {
            CLASSES.add(testHolder);
        }
    }

    /** Every registered class, once each, in registration order. */
    public static List<Class<?>> registeredClasses() {
        synchronized (CLASSES) {
            return List.copyOf(CLASSES);
        }
    }
}
