// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.util;

import java.util.Random;

/** Source of random numbers for a level. */
public interface RandomSource {
    static RandomSource create() {
        return new Random()::nextBoolean;
    }

    boolean nextBoolean();
}
