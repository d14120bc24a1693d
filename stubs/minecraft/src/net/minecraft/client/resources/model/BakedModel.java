// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.resources.model;

/** A model ready to draw; here it only names the model it was made from. */
public interface BakedModel {
}
