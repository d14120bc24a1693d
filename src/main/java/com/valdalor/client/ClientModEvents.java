package com.valdalor.client;

import com.valdalor.registry.ModBlockEntities;

import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Client-only mod-bus subscriptions: block entity renderers and extra models. Subscribers here
 * are plain static methods.
 */
public final class ClientModEvents {
    private ClientModEvents() {}

    /**
     * One renderer per block entity type, each built from the context the event supplies.
     */
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.HA_SENSOR_SCREEN.get(), HaSensorScreenRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HA_THERMOSTAT.get(), HaThermostatRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HA_MEDIA_PLAYER.get(), HaMediaPlayerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.HA_CAMERA.get(), HaCameraRenderer::new);
    }

    /** Registers the camera head model so it is baked and available to {@code HaCameraRenderer}. */
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Without this registration the head model would not be baked, so the camera renderer
        // could not fetch it.
        event.register(HaCameraRenderer.HEAD_MODEL);
    }
}
