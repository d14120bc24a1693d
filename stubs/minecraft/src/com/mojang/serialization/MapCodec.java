// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.serialization;

/** Type of the codec a block returns from codec(); nothing is encoded with it here. */
public abstract class MapCodec<A> {
}
