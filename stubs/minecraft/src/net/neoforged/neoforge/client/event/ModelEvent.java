// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class ModelEvent extends Event {
    /** Posted once on the mod bus at start: extra models to bake into Minecraft's ModelManager. */
    public static class RegisterAdditional extends ModelEvent {
        public void register(ModelResourceLocation model) {
            Minecraft.getInstance().getModelManager().register(model);
        }
    }
}
