package com.valdalor;

import com.valdalor.client.ClientModEvents;
import com.valdalor.client.HaCameraCaptureManager;
import com.valdalor.client.HaScreenImages;
import com.valdalor.client.HaTooltips;
import com.valdalor.command.HaCommands;
import com.valdalor.gametest.HaBlockTests;
import com.valdalor.item.HaLinkToolItem;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.NetworkHandler;
import com.valdalor.registry.ModBlockEntities;
import com.valdalor.registry.ModBlocks;
import com.valdalor.registry.ModCreativeTabs;
import com.valdalor.registry.ModItems;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ValdaLor — brings Home Assistant into Minecraft.
 */
@Mod(ValdaLorMod.MOD_ID)
public class ValdaLorMod {

    public static final String MOD_ID = "valdalor";
    public static final Logger LOGGER = LoggerFactory.getLogger("ValdaLor");

    /**
     * Runs once at mod construction, before any registry events fire, so the DeferredRegisters and
     * listeners attached here are in place in time.
     */
    public ValdaLorMod(IEventBus modEventBus, ModContainer modContainer) {
        // Register all DeferredRegisters onto the mod bus here
        ModBlocks.BLOCKS.register(modEventBus);
        // Each DeferredRegister must be attached to the mod bus, not NeoForge.EVENT_BUS, or its
        // entries are never registered.
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);


        // Register the common config (allowed Home Assistant hosts, rate limits,
        // interaction range, reconnect cap, visual tuning).
        modContainer.registerConfig(ModConfig.Type.COMMON, HaConfig.SPEC);

        // Register common setup
        modEventBus.addListener(this::commonSetup);

        // GameTest functions are registered from this class.
        modEventBus.addListener((RegisterGameTestsEvent event) -> event.register(HaBlockTests.class));

        // Network payload registration.
        modEventBus.addListener(NetworkHandler::register);

        // Block-reference linking with the link tool.
        NeoForge.EVENT_BUS.addListener(HaLinkToolItem::onRightClickBlock);

        // Client-only listeners are registered only on the physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // These method references are resolved only when this branch runs, so a dedicated
            // server never touches the client classes they point to.
            modEventBus.addListener(ClientModEvents::onRegisterRenderers);
            modEventBus.addListener(ClientModEvents::onRegisterAdditionalModels);
            // Camera capture handling on the client.
            NeoForge.EVENT_BUS.register(HaCameraCaptureManager.class);
            // Game events such as tooltips go on NeoForge.EVENT_BUS; model and renderer events go
            // on the mod bus.
            NeoForge.EVENT_BUS.addListener(HaTooltips::onTooltip);
            // In-game config screen — opened from the mod list's "Config" button.
            modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) ConfigurationScreen::new);
            // Advance screen images once per client tick.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> HaScreenImages.tick());
        }

        // Register the Home Assistant connection manager.
        NeoForge.EVENT_BUS.register(HaConnectionManager.class);

        // ── /ha command ────────────────────────────────────────────────────
        NeoForge.EVENT_BUS.register(HaCommands.class);
    }

    /**
     * Only logs; all registration is already done in the constructor.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("ValdaLor initializing (dist={})", physicalSide());
    }

    /**
     * This is the physical side of the running game, not the logical side of a level.
     */
    private static Dist physicalSide() {
        return FMLEnvironment.dist;
    }

}
