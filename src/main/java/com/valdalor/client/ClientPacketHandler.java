/*
 * Routes packets that reach the client to its screens, each handler deferring its work through
 * enqueueWork so it runs on the game's main thread rather than the network thread. Open packets
 * always replace whatever screen is showing with a new one built from the packet. Result and state
 * packets only update the screen that is open when the deferred work runs, and only if its type
 * fits and matches accepts the packet's position; otherwise they are dropped. So an update only
 * takes effect after its open packet has been handled and while that screen stays open.
 */
package com.valdalor.client;

import com.valdalor.network.packet.BindResultPacket;
import com.valdalor.network.packet.CameraScreenImagePacket;
import com.valdalor.network.packet.ExposedEntitiesListPacket;
import com.valdalor.network.packet.HaAccessResultPacket;
import com.valdalor.network.packet.HaControllerAddResultPacket;
import com.valdalor.network.packet.HaControllerStatePacket;
import com.valdalor.network.packet.HaMediaStatePacket;
import com.valdalor.network.packet.HaSensorBindResultPacket;
import com.valdalor.network.packet.HaServerConfigureResultPacket;
import com.valdalor.network.packet.HaThermostatStatePacket;
import com.valdalor.network.packet.HaVacuumStatePacket;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.network.packet.OpenHaCameraScreenPacket;
import com.valdalor.network.packet.OpenHaControllerScreenPacket;
import com.valdalor.network.packet.OpenHaDimmerScreenPacket;
import com.valdalor.network.packet.OpenHaMediaScreenPacket;
import com.valdalor.network.packet.OpenHaMotionSensorScreenPacket;
import com.valdalor.network.packet.OpenHaSensorBindScreenPacket;
import com.valdalor.network.packet.OpenHaServerScreenPacket;
import com.valdalor.network.packet.OpenHaThermostatScreenPacket;
import com.valdalor.network.packet.OpenHaVacuumScreenPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side packet handlers. Each method either opens a concrete screen built from the received
 * data, or updates the currently open screen in place when it matches the packet's block position.
 */
public final class ClientPacketHandler {

    /**
     * Never instantiated; every handler is static and keeps no state between packets.
     */
    private ClientPacketHandler() {}

    public static void handleOpenServerScreen(OpenHaServerScreenPacket packet, IPayloadContext context) {
        // setScreen replaces any open screen, including one for a different block, with a fresh
        // screen built only from this packet's data.
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaServerScreen(packet)));
    }

    public static void handleServerConfigureResult(HaServerConfigureResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The screen is read when the queued work runs, not when the packet arrived, so a
            // screen closed in between simply misses the result.
            Screen current = Minecraft.getInstance().screen;
            // Both checks must pass: with a server screen open for block B, a result for block A
            // fails matches and is ignored rather than shown on the wrong block's screen.
            if (current instanceof HaServerScreen screen && screen.matches(packet.pos())) {
                screen.applyResult(packet);
            }
        });
    }

    public static void handleAccessResult(HaAccessResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // Access results go to the same server screen as configure results but through a
            // separate apply method.
            if (current instanceof HaServerScreen screen && screen.matches(packet.pos())) {
                screen.applyAccessResult(packet);
            }
        });
    }

    public static void handleOpenBindScreen(OpenBindScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new BindScreen(packet)));
    }

    public static void handleBindResult(BindResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // A bind result is dropped if the player has since opened another kind of screen,
            // since the instanceof test fails first.
            if (current instanceof BindScreen screen && screen.matches(packet.pos())) {
                screen.applyResult(packet);
            }
        });
    }

    public static void handleOpenControllerScreen(OpenHaControllerScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaControllerScreen(packet)));
    }

    public static void handleControllerState(HaControllerStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // The controller screen takes three kinds of update in this class: state here, add
            // results and the exposed entities list below.
            if (current instanceof HaControllerScreen screen && screen.matches(packet.pos())) {
                screen.applyState(packet);
            }
        });
    }

    public static void handleControllerAddResult(HaControllerAddResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof HaControllerScreen screen && screen.matches(packet.pos())) {
                screen.applyAddResult(packet);
            }
        });
    }

    public static void handleExposedEntitiesList(ExposedEntitiesListPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Three screens use this list; only the open one whose pos matches receives it.
            Screen current = Minecraft.getInstance().screen;
            // The open screen is a single object, so at most one branch can apply, and a list
            // whose position matches none of them is discarded.
            if (current instanceof HaControllerScreen screen && screen.matches(packet.pos())) {
                screen.applyExposedEntitiesList(packet);
            } else if (current instanceof HaSensorScreenBindScreen screen && screen.matches(packet.pos())) {
                screen.applyExposedEntitiesList(packet);
            } else if (current instanceof BindScreen screen && screen.matches(packet.pos())) {
                screen.applyExposedEntitiesList(packet);
            }
        });
    }

    public static void handleCameraScreenImage(CameraScreenImagePacket packet, IPayloadContext context) {
        // Unlike the other updates, this ignores the open screen and hands the position and JPEG
        // bytes to HaScreenImages.update, so frames are processed even when no screen is showing.
        context.enqueueWork(() -> HaScreenImages.update(packet.pos(), packet.jpeg()));
    }

    public static void handleOpenSensorBindScreen(OpenHaSensorBindScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaSensorScreenBindScreen(packet)));
    }

    public static void handleSensorBindResult(HaSensorBindResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // The sensor bind screen gets its result here and its entity list through the shared
            // handler above.
            if (current instanceof HaSensorScreenBindScreen screen && screen.matches(packet.pos())) {
                screen.applyResult(packet);
            }
        });
    }

    public static void handleOpenMotionSensorScreen(OpenHaMotionSensorScreenPacket packet, IPayloadContext context) {
        // The motion sensor, camera and dimmer screens are built once from their open packets;
        // this class routes no later updates to them.
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaMotionSensorScreen(packet)));
    }

    public static void handleOpenCameraScreen(OpenHaCameraScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaCameraScreen(packet)));
    }

    public static void handleOpenDimmerScreen(OpenHaDimmerScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaLightDimmerScreen(packet)));
    }

    public static void handleOpenMediaScreen(OpenHaMediaScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaMediaScreen(packet)));
    }

    public static void handleMediaState(HaMediaStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // Media state is applied repeatedly while the screen is open; each packet that passes
            // the position check is passed to applyState.
            if (current instanceof HaMediaScreen screen && screen.matches(packet.pos())) {
                screen.applyState(packet);
            }
        });
    }

    public static void handleOpenThermostatScreen(OpenHaThermostatScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaThermostatScreen(packet)));
    }

    public static void handleThermostatState(HaThermostatStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // A thermostat state for a block whose screen is not open leaves nothing behind, so
            // the screen shows only what its open packet and later matching states carried.
            if (current instanceof HaThermostatScreen screen && screen.matches(packet.pos())) {
                screen.applyState(packet);
            }
        });
    }

    public static void handleOpenVacuumScreen(OpenHaVacuumScreenPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> Minecraft.getInstance().setScreen(new HaVacuumScreen(packet)));
    }

    public static void handleVacuumState(HaVacuumStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Screen current = Minecraft.getInstance().screen;
            // Same pattern as the other state handlers: the vacuum screen must be open and report
            // the packet's position before applyState runs.
            if (current instanceof HaVacuumScreen screen && screen.matches(packet.pos())) {
                screen.applyState(packet);
            }
        });
    }
}
