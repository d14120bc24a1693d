// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource {
    BLOCKS
}
