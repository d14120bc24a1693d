// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.datafixers.types;

/** Data-fixer type; only passed as null to BlockEntityType.Builder.build. */
public abstract class Type<A> {
}
