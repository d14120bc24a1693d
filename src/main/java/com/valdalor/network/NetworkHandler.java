/*
 * Wires ValdaLor's payloads into NeoForge networking when RegisterPayloadHandlersEvent fires:
 * register gets one versioned registrar and binds each packet's TYPE id and STREAM_CODEC to a
 * handler lambda. Payloads registered with playToServer go to the packet class's own static handle
 * method, while those registered with playToClient go to a handler method on ClientPacketHandler.
 * Each lambda passes the decoded packet and its payload context through unchanged, so all
 * behaviour lives in those targets. Many serverbound packets have a similarly named clientbound
 * type registered later, such as RequestExposedEntitiesPacket and ExposedEntitiesListPacket.
 */
package com.valdalor.network;

import com.valdalor.client.ClientPacketHandler;
import com.valdalor.network.packet.AddControllerEntityPacket;
import com.valdalor.network.packet.BindDevicePacket;
import com.valdalor.network.packet.BindResultPacket;
import com.valdalor.network.packet.BindSensorEntityPacket;
import com.valdalor.network.packet.CameraFramePacket;
import com.valdalor.network.packet.CameraScreenImagePacket;
import com.valdalor.network.packet.ConfigureHaServerPacket;
import com.valdalor.network.packet.ControlEntityPacket;
import com.valdalor.network.packet.ExposedEntitiesListPacket;
import com.valdalor.network.packet.HaAccessResultPacket;
import com.valdalor.network.packet.HaControllerAddResultPacket;
import com.valdalor.network.packet.HaControllerStatePacket;
import com.valdalor.network.packet.HaMediaStatePacket;
import com.valdalor.network.packet.HaSensorBindResultPacket;
import com.valdalor.network.packet.HaServerConfigureResultPacket;
import com.valdalor.network.packet.HaThermostatStatePacket;
import com.valdalor.network.packet.HaVacuumStatePacket;
import com.valdalor.network.packet.MediaControlPacket;
import com.valdalor.network.packet.ModifyScreenEntitiesPacket;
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
import com.valdalor.network.packet.ReconnectHaServerPacket;
import com.valdalor.network.packet.RemoveControllerEntityPacket;
import com.valdalor.network.packet.RequestExposedEntitiesPacket;
import com.valdalor.network.packet.SetHaAccessModePacket;
import com.valdalor.network.packet.SetHaCameraSettingsPacket;
import com.valdalor.network.packet.SetHaInvitePacket;
import com.valdalor.network.packet.SetHaLightBrightnessPacket;
import com.valdalor.network.packet.SetHaLightColorPacket;
import com.valdalor.network.packet.SetHaMotionSensorSettingsPacket;
import com.valdalor.network.packet.SetHaThermostatTemperaturePacket;
import com.valdalor.network.packet.SetMediaVolumePacket;
import com.valdalor.network.packet.SetSensorScreenSettingsPacket;
import com.valdalor.network.packet.SetVacuumManualRunPacket;
import com.valdalor.network.packet.SetVacuumPickupEnabledPacket;
import com.valdalor.network.packet.ToggleHaVacuumPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers all ValdaLor network payloads.
 *
 * <p>Uses the NeoForge {@link RegisterPayloadHandlersEvent} system.
 * Both client-bound and server-bound packets are registered on the same
 * event.
 */
public final class NetworkHandler {

    /**
     * Handed to the registrar and shared by every payload below. Change it whenever a
     * STREAM_CODEC's wire layout or the set of registered packets changes, so that client and
     * server builds that no longer agree are seen as incompatible.
     */
    public static final String PROTOCOL_VERSION = "2";

    /**
     * Never instantiated; the class exists only to hold the static register entry point.
     */
    private NetworkHandler() {}

    /**
     * Expects the RegisterPayloadHandlersEvent from the mod event bus. It keeps no state of its
     * own, so all payload registration for the mod comes from this one call each time the event
     * fires.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // A single registrar is used for the whole mod, so no payload can be registered under a
        // different version than PROTOCOL_VERSION.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // ── Serverbound (client → server) ─────────────────────────────────────
        registrar.playToServer(
                ConfigureHaServerPacket.TYPE,
                ConfigureHaServerPacket.STREAM_CODEC,
                (packet, ctx) -> ConfigureHaServerPacket.handle(packet, ctx));

        // Every serverbound entry has the same shape: TYPE names the payload on the wire,
        // STREAM_CODEC turns the client's bytes into the packet object, and the lambda forwards
        // that object with its context to the packet's static handle.
        registrar.playToServer(
                ReconnectHaServerPacket.TYPE,
                ReconnectHaServerPacket.STREAM_CODEC,
                (packet, ctx) -> ReconnectHaServerPacket.handle(packet, ctx));

        // Adding and removing a controller entity are separate serverbound types, each with its
        // own codec; HaControllerAddResultPacket, registered further down, is a clientbound type.
        registrar.playToServer(
                AddControllerEntityPacket.TYPE,
                AddControllerEntityPacket.STREAM_CODEC,
                (packet, ctx) -> AddControllerEntityPacket.handle(packet, ctx));

        registrar.playToServer(
                RemoveControllerEntityPacket.TYPE,
                RemoveControllerEntityPacket.STREAM_CODEC,
                (packet, ctx) -> RemoveControllerEntityPacket.handle(packet, ctx));

        // ControlEntityPacket is registered only with playToServer, so this registration gives the
        // client no codec or handler for receiving it.
        registrar.playToServer(
                ControlEntityPacket.TYPE,
                ControlEntityPacket.STREAM_CODEC,
                (packet, ctx) -> ControlEntityPacket.handle(packet, ctx));

        // RequestExposedEntitiesPacket travels only from client to server; the similarly named
        // ExposedEntitiesListPacket is registered separately as clientbound.
        registrar.playToServer(
                RequestExposedEntitiesPacket.TYPE,
                RequestExposedEntitiesPacket.STREAM_CODEC,
                (packet, ctx) -> RequestExposedEntitiesPacket.handle(packet, ctx));

        registrar.playToServer(
                BindSensorEntityPacket.TYPE,
                BindSensorEntityPacket.STREAM_CODEC,
                (packet, ctx) -> BindSensorEntityPacket.handle(packet, ctx));

        // SetHaAccessModePacket and the following SetHaInvitePacket are both serverbound;
        // HaAccessResultPacket, registered later, is the clientbound type with access in its name.
        registrar.playToServer(
                SetHaAccessModePacket.TYPE,
                SetHaAccessModePacket.STREAM_CODEC,
                (packet, ctx) -> SetHaAccessModePacket.handle(packet, ctx));

        registrar.playToServer(
                SetHaInvitePacket.TYPE,
                SetHaInvitePacket.STREAM_CODEC,
                (packet, ctx) -> SetHaInvitePacket.handle(packet, ctx));

        registrar.playToServer(
                SetHaMotionSensorSettingsPacket.TYPE,
                SetHaMotionSensorSettingsPacket.STREAM_CODEC,
                (packet, ctx) -> SetHaMotionSensorSettingsPacket.handle(packet, ctx));

        registrar.playToServer(
                SetHaCameraSettingsPacket.TYPE,
                SetHaCameraSettingsPacket.STREAM_CODEC,
                (packet, ctx) -> SetHaCameraSettingsPacket.handle(packet, ctx));

        // CameraFramePacket goes from client to server, the opposite direction from
        // CameraScreenImagePacket in the mixed block. The two are separate types with separate
        // codecs, and neither can be sent the other's way.
        registrar.playToServer(
                CameraFramePacket.TYPE,
                CameraFramePacket.STREAM_CODEC,
                (packet, ctx) -> CameraFramePacket.handle(packet, ctx));

        // Brightness and colour are separate serverbound payloads, so each is decoded and handled
        // on its own.
        registrar.playToServer(
                SetHaLightBrightnessPacket.TYPE,
                SetHaLightBrightnessPacket.STREAM_CODEC,
                (packet, ctx) -> SetHaLightBrightnessPacket.handle(packet, ctx));

        registrar.playToServer(
                SetHaLightColorPacket.TYPE,
                SetHaLightColorPacket.STREAM_CODEC,
                (packet, ctx) -> SetHaLightColorPacket.handle(packet, ctx));

        registrar.playToServer(
                SetHaThermostatTemperaturePacket.TYPE,
                SetHaThermostatTemperaturePacket.STREAM_CODEC,
                (packet, ctx) -> SetHaThermostatTemperaturePacket.handle(packet, ctx));

        // The three vacuum packets starting here are all serverbound; HaVacuumStatePacket is the
        // only vacuum-named type the client receives.
        registrar.playToServer(
                ToggleHaVacuumPacket.TYPE,
                ToggleHaVacuumPacket.STREAM_CODEC,
                (packet, ctx) -> ToggleHaVacuumPacket.handle(packet, ctx));

        registrar.playToServer(
                SetVacuumManualRunPacket.TYPE,
                SetVacuumManualRunPacket.STREAM_CODEC,
                (packet, ctx) -> SetVacuumManualRunPacket.handle(packet, ctx));

        registrar.playToServer(
                SetVacuumPickupEnabledPacket.TYPE,
                SetVacuumPickupEnabledPacket.STREAM_CODEC,
                (packet, ctx) -> SetVacuumPickupEnabledPacket.handle(packet, ctx));

        // BindDevicePacket is the serverbound bind type. The Bind-named types that open the next
        // block, OpenBindScreenPacket and BindResultPacket, are clientbound.
        registrar.playToServer(
                BindDevicePacket.TYPE,
                BindDevicePacket.STREAM_CODEC,
                (packet, ctx) -> BindDevicePacket.handle(packet, ctx));

        // ── Both directions ───────────────────────────────────────────────────
        registrar.playToClient(
                OpenBindScreenPacket.TYPE,
                OpenBindScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenBindScreen(packet, ctx));

        // Clientbound handlers call ClientPacketHandler from inside a lambda, so its method runs
        // only when a packet of this type actually reaches the client.
        registrar.playToClient(
                BindResultPacket.TYPE,
                BindResultPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleBindResult(packet, ctx));

        // Despite the heading above, each entry in this block still has exactly one direction.
        // ModifyScreenEntitiesPacket is serverbound and uses its own handle, not
        // ClientPacketHandler.
        registrar.playToServer(
                ModifyScreenEntitiesPacket.TYPE,
                ModifyScreenEntitiesPacket.STREAM_CODEC,
                (packet, ctx) -> ModifyScreenEntitiesPacket.handle(packet, ctx));

        registrar.playToClient(
                CameraScreenImagePacket.TYPE,
                CameraScreenImagePacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleCameraScreenImage(packet, ctx));

        // SetSensorScreenSettingsPacket and the media control and volume packets that follow are
        // also serverbound, so their handle methods run on the server with the sender's payload
        // context.
        registrar.playToServer(
                SetSensorScreenSettingsPacket.TYPE,
                SetSensorScreenSettingsPacket.STREAM_CODEC,
                (packet, ctx) -> SetSensorScreenSettingsPacket.handle(packet, ctx));

        registrar.playToServer(
                MediaControlPacket.TYPE,
                MediaControlPacket.STREAM_CODEC,
                (packet, ctx) -> MediaControlPacket.handle(packet, ctx));

        registrar.playToServer(
                SetMediaVolumePacket.TYPE,
                SetMediaVolumePacket.STREAM_CODEC,
                (packet, ctx) -> SetMediaVolumePacket.handle(packet, ctx));

        // Every registration from here to the end is clientbound. Each ClientPacketHandler method
        // is named after its packet, so a new clientbound payload also needs a matching method
        // there.
        registrar.playToClient(
                OpenHaServerScreenPacket.TYPE,
                OpenHaServerScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenServerScreen(packet, ctx));

        // Shares a name stem with the serverbound ConfigureHaServerPacket, but the two are linked
        // only by being registered on the same registrar.
        registrar.playToClient(
                HaServerConfigureResultPacket.TYPE,
                HaServerConfigureResultPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleServerConfigureResult(packet, ctx));

        registrar.playToClient(
                OpenHaControllerScreenPacket.TYPE,
                OpenHaControllerScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenControllerScreen(packet, ctx));

        registrar.playToClient(
                HaControllerStatePacket.TYPE,
                HaControllerStatePacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleControllerState(packet, ctx));

        registrar.playToClient(
                HaControllerAddResultPacket.TYPE,
                HaControllerAddResultPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleControllerAddResult(packet, ctx));

        // The clientbound side of the exposed-entities pair; a decoded list goes to
        // handleExposedEntitiesList with the receiving client's context.
        registrar.playToClient(
                ExposedEntitiesListPacket.TYPE,
                ExposedEntitiesListPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleExposedEntitiesList(packet, ctx));

        registrar.playToClient(
                OpenHaSensorBindScreenPacket.TYPE,
                OpenHaSensorBindScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenSensorBindScreen(packet, ctx));

        registrar.playToClient(
                HaSensorBindResultPacket.TYPE,
                HaSensorBindResultPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleSensorBindResult(packet, ctx));

        registrar.playToClient(
                HaAccessResultPacket.TYPE,
                HaAccessResultPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleAccessResult(packet, ctx));

        registrar.playToClient(
                OpenHaMotionSensorScreenPacket.TYPE,
                OpenHaMotionSensorScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenMotionSensorScreen(packet, ctx));

        registrar.playToClient(
                OpenHaCameraScreenPacket.TYPE,
                OpenHaCameraScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenCameraScreen(packet, ctx));

        registrar.playToClient(
                OpenHaDimmerScreenPacket.TYPE,
                OpenHaDimmerScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenDimmerScreen(packet, ctx));

        registrar.playToClient(
                OpenHaThermostatScreenPacket.TYPE,
                OpenHaThermostatScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenThermostatScreen(packet, ctx));

        // The thermostat, vacuum and media state packets from here on are clientbound only; their
        // setting and control packets were registered earlier as serverbound.
        registrar.playToClient(
                HaThermostatStatePacket.TYPE,
                HaThermostatStatePacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleThermostatState(packet, ctx));

        registrar.playToClient(
                OpenHaVacuumScreenPacket.TYPE,
                OpenHaVacuumScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenVacuumScreen(packet, ctx));

        registrar.playToClient(
                HaVacuumStatePacket.TYPE,
                HaVacuumStatePacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleVacuumState(packet, ctx));

        registrar.playToClient(
                OpenHaMediaScreenPacket.TYPE,
                OpenHaMediaScreenPacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleOpenMediaScreen(packet, ctx));

        // The last registration. Any packet not registered in this method has neither a codec nor
        // a handler on either side.
        registrar.playToClient(
                HaMediaStatePacket.TYPE,
                HaMediaStatePacket.STREAM_CODEC,
                (packet, ctx) -> ClientPacketHandler.handleMediaState(packet, ctx));
    }
}
