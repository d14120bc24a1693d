// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/** Models registered through ModelEvent.RegisterAdditional; any other id gives the missing model. */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missingModel = new Baked(
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("minecraft", "missing")));

    /** Stand-in addition: "bakes" a model registered by a mod. */
    public void register(ModelResourceLocation id) {
        models.computeIfAbsent(id, Baked::new);
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, missingModel);
    }

    private record Baked(ModelResourceLocation id) implements BakedModel {
    }
}
