/*
 * Mirrors one HA climate entity into a block. bind checks the entity through HaBinding, stores its
 * id and registers this block's GlobalPos with HaConnectionManager under the owner, and
 * applyRemoteState then receives the entity's updates. applyRemoteState caches current and target
 * temperature in tenths plus hvac_action, syncs changes to clients through the update tag, and
 * pushes a state packet to the owner when they are online. openThermostatScreen and
 * setTargetTemperature read the owner's connection cache to open the screen and to call
 * climate.set_temperature with a clamped value. onLoad re-registers the subscription, and
 * rebinding or onBroken unregisters it.
 */
package com.valdalor.block.entity;

import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for a bound Home Assistant climate entity (thermostat).
 * This implements a physical thermostat block in the world that displays current
 * temperature and allows target temperature adjustment.
 */
public class HaThermostatBlockEntity extends BlockEntity implements HaBindable, HaLive {

    /**
     * UUID whose connection is used for lookups, subscriptions and service calls; while it is
     * null, isOwnedBy is false and the screen, setter and subscription methods do nothing.
     */
    @Nullable
    private UUID owner;

    /**
     * Id of the bound climate entity; it stays null until a bind succeeds.
     */
    @Nullable
    private String boundEntityId;

    // Temperature values stored in tenths of a degree (e.g., 235 = 23.5°C)
    private int currentTempX10 = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE marks "no reading yet" for both temperatures until applyRemoteState or a
     * saved value replaces it.
     */
    private int targetTempX10 = Integer.MIN_VALUE;
    /**
     * Left empty when the entity has no string hvac_action attribute.
     */
    private String hvacAction = ""; // e.g., "heating", "cooling", "idle"

    public HaThermostatBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HA_THERMOSTAT.get(), pos, state);
    }

    @Override
    public boolean isOwnedBy(Player player) {
        // A block without a recorded owner refuses everyone; otherwise
        // HaConnectionManager.canInteract makes the decision.
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    @Override
    @Nullable
    public String getBoundEntityId() {
        return boundEntityId;
    }

    @Override
    @Nullable
    public String bind(UUID playerUuid, String entityId, BindOptions opts) {
        // The lookup uses the binding player's connection and requires the SET_TEMPERATURE
        // capability; on failure the error text is returned and the existing binding is left
        // untouched.
        HaBinding.Lookup b = HaBinding.lookup(playerUuid, entityId, DomainCapability.SET_TEMPERATURE, HaMsg.key("purpose.climate"));
        if (b.failed()) return b.error();

        HaEntity entity = b.entity();

        // Must run before boundEntityId is replaced, because unsubscribeIfBound builds its key
        // from the current id; in the other order the old subscription would stay registered.
        unsubscribeIfBound();
        this.boundEntityId = entityId;
        setChanged();

        // The subscription is keyed by owner, not by playerUuid; a null return tells the caller
        // the bind succeeded.
        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId,
                    GlobalPos.of(level.dimension(), worldPosition));
            applyRemoteState(entity);
        }
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Subscriptions are not part of the saved NBT, so a server-side block that was already
        // bound registers again each time it loads.
        if (level != null && !level.isClientSide && owner != null && boundEntityId != null) {
            HaConnectionManager.registerSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    /** Apply a state update of the bound entity. */
    @Override
    public void applyRemoteState(HaEntity entity) {
        // Client copies get their values from the update tag, so only the server applies remote
        // state.
        if (level == null || level.isClientSide) return;

        int newCurrentTemp = currentTempX10(entity);
        int newTargetTemp = targetTempX10(entity);
        Object actionObj = entity.attributes().get("hvac_action");
        // A missing or non-string attribute becomes an empty action.
        String newAction = actionObj instanceof String s ? s : "";

        // An update that repeats all three values skips both the save mark and the client resync.
        boolean changed = newCurrentTemp != currentTempX10 || newTargetTemp != targetTempX10 || !newAction.equals(hvacAction);
        if (changed) {
            currentTempX10 = newCurrentTemp;
            targetTempX10 = newTargetTemp;
            hvacAction = newAction;
            setChanged();
            BlockState state = getBlockState();
            // UPDATE_CLIENTS makes tracking clients receive getUpdatePacket, which carries the
            // full saveAdditional data.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }

        // Push the latest readings to the owner, if online.
        if (owner != null && level.getServer() != null) {
            // This packet goes out on every update, changed or not, with readings recomputed from
            // the entity and entity.state() as the state text.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
            if (p != null) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                        new com.valdalor.network.packet.HaThermostatStatePacket(
                                worldPosition,
                                currentTempX10(entity),
                                targetTempX10(entity),
                                entity.state()
                        ));
            }
        }
    }

    /**
     * Open the thermostat control screen for this block.
     */
    public void openThermostatScreen(ServerPlayer player) {
        if (owner == null || boundEntityId == null) return;

        HaEntity entity = HaConnectionManager.getConnection(owner)
                .map(c -> c.entityCache().get(boundEntityId))
                .orElse(null);

        // Without a connection or a cache entry, both temperatures fall back to 200 (20.0) and the
        // state to "unknown".
        int currentX10 = entity != null ? currentTempX10(entity) : 200;
        int targetX10 = entity != null ? targetTempX10(entity) : 200;
        String state = entity != null ? entity.state() : "unknown";

        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.valdalor.network.packet.OpenHaThermostatScreenPacket(
                        worldPosition,
                        boundEntityId,
                        currentX10,
                        targetX10,
                        state
                ));
    }

    /**
     * Set target temperature from screen interaction.
     */
    public void setTargetTemperature(int tempX10) {
        if (owner == null || boundEntityId == null || level == null) return;

        // Get climate entity attributes to clamp temperature
        HaEntity entity = HaConnectionManager.getConnection(owner)
                .map(c -> c.entityCache().get(boundEntityId))
                .orElse(null);

        // Limits are in degrees and apply only when the cache lacks numeric min_temp or max_temp.
        double minTemp = -50; // Default fallback
        double maxTemp = 150; // Default fallback

        if (entity != null) {
            Object minObj = entity.attributes().get("min_temp");
            if (minObj instanceof Number num) minTemp = num.doubleValue();

            Object maxObj = entity.attributes().get("max_temp");
            if (maxObj instanceof Number num) maxTemp = num.doubleValue();
        }

        // Convert from tenths to degrees and clamp
        double tempC = tempX10 / 10.0;
        // Example: tempX10 355 with max_temp 30 gives 35.5, clamped to 30.0 before it is sent.
        tempC = Math.max(minTemp, Math.min(maxTemp, tempC));

        // Send to Home Assistant
        final double finalTempC = tempC;
        // Without a connection nothing is sent; the stored target changes only through a later
        // applyRemoteState.
        HaConnectionManager.getConnection(owner).ifPresent(client ->
            client.callService("climate", "set_temperature", boundEntityId,
                Map.of("temperature", finalTempC))
        );
    }

    /** Reads current temperature from climate entity (uses target if not set). */
    private static int currentTempX10(HaEntity e) {
        var attr = e.attributes();
        Object v = attr.get("current_temperature");
        if (v instanceof Number num) {
            // Example: 21.46 becomes 214.6 and rounds to 215; Math.round returns a long, hence the
            // int cast.
            return (int) Math.round(num.doubleValue() * 10.0);
        }
        // If no current temp, return target as fallback
        return targetTempX10(e);
    }

    /** Reads target temperature from climate entity. */
    private static int targetTempX10(HaEntity e) {
        var attr = e.attributes();
        Object v = attr.get("temperature");
        if (v instanceof Number num) {
            return (int) Math.round(num.doubleValue() * 10.0);
        }
        // Because currentTempX10 falls back to this method, both readings become 200 when neither
        // attribute is numeric.
        return 200; // Default 20.0
    }

    public int getCurrentTempX10() { return currentTempX10; }
    public int getTargetTempX10() { return targetTempX10; }
    public String getHvacAction() { return hvacAction; }

    public void onBroken() {
        unsubscribeIfBound();
    }

    private void unsubscribeIfBound() {
        // All three are needed to rebuild the same owner, id and position key that was registered.
        if (owner != null && boundEntityId != null && level != null) {
            HaConnectionManager.unregisterSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Owner and bound id are written only when set; loadAdditional turns their missing keys
        // back into null.
        if (owner != null) tag.putUUID("Owner", owner);
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
        tag.putInt("CurrentTempX10", currentTempX10);
        tag.putInt("TargetTempX10", targetTempX10);
        tag.putString("HvacAction", hvacAction);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
        currentTempX10 = tag.contains("CurrentTempX10") ? tag.getInt("CurrentTempX10") : Integer.MIN_VALUE;
        targetTempX10 = tag.contains("TargetTempX10") ? tag.getInt("TargetTempX10") : Integer.MIN_VALUE;
        // A missing key reads as an empty string, matching the field's initial value.
        hvacAction = tag.getString("HvacAction");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The update tag reuses the full save data, so client copies also receive owner, bound id
        // and readings.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
