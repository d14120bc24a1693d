/*
 * Keeps a block's LIT property in step with a bound remote toggleable entity, and sends service
 * calls when players act on it. bind validates the entity through HaBinding.lookup, drops any
 * earlier subscription, registers this block's dimension and position as a subscriber, and applies
 * the current state at once. After a reload, onLoad registers again from the saved owner and
 * entity id. Incoming state arrives through applyRemoteState, while toggle, setBrightness and
 * setColor call services on the owner's connection and set LIT locally without waiting for a
 * reply.
 */
package com.valdalor.block.entity;

import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.OpenHaDimmerScreenPacket;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A switch block whose face reflects whether the linked light is on. It is
 * registered as a subscriber on the bound entity; {@link #applyRemoteState}
 * is called when the light changes, which flips the block's LIT property
 * (the on/off texture) and broadcasts to clients.
 */
public class HaLightSwitchBlockEntity extends BlockEntity implements HaBindable, HaLive {
    /**
     * Player whose connection carries the service calls and subscriptions; toggle, isDimmable,
     * openDimmerScreen, setBrightness and setColor do nothing while it is null.
     */
    @Nullable private UUID owner;
    /**
     * Target of every service call; HaEntity.domainOf derives the service domain from it.
     */
    @Nullable private String boundEntityId;

    /** Last observed redstone power on the block. */
    private boolean redstonePowered = false;

    public HaLightSwitchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HA_LIGHT_SWITCH.get(), pos, state);
    }

    @Override
    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    /** Edge-detects redstone; returns true if power transitioned either way. */
    public boolean updateRedstonePowered(boolean powered) {
        // Example: stored false, called with true, stores true and returns true; a second call
        // with true returns false, so callers react once per edge.
        if (powered == redstonePowered) return false;
        redstonePowered = powered;
        return true;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        // Marks the block entity dirty so the new owner is written on the next save.
        setChanged();
    }

    @Nullable
    @Override public String getBoundEntityId() { return boundEntityId; }

    /**
     * Binds to a toggleable HA entity. A mismatched purpose returns an error
     * and the block stays unbound.
     */
    @Override
    @Nullable
    public String bind(UUID playerId, String entityId, BindOptions options) {
        // On failure the lookup's error text is returned unchanged; a null return further down
        // means success.
        HaBinding.Lookup found = HaBinding.lookup(playerId, entityId, DomainCapability.TOGGLE, HaMsg.key("purpose.toggle"));
        if (found.failed()) return found.error();

        var entity = found.entity();
        // Runs before boundEntityId is overwritten, because unsubscribing needs the old id;
        // otherwise the old subscription would stay registered.
        unsubscribeIfBound();
        this.boundEntityId = entityId;
        setChanged();
        // Without a level only the id is stored; onLoad registers the subscriber once the block is
        // in a server level.
        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            // Uses the state returned by the lookup so the face matches immediately instead of
            // waiting for the next push.
            applyRemoteState(entity);
        }
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server copy registers, and only when both owner and bound id came back from
        // saved data.
        if (level != null && !level.isClientSide && owner != null && boundEntityId != null) {
            HaConnectionManager.registerSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    /** Player interaction: toggle the light in HA and flip the face locally. */
    public void toggle() {
        if (owner == null || boundEntityId == null || level == null) return;
        // If the owner has no connection the service call is skipped, but the face below still
        // flips.
        HaConnectionManager.getConnection(owner).ifPresent(conn -> {
            var domain = HaEntity.domainOf(boundEntityId);
            conn.callService(domain, "toggle", boundEntityId, java.util.Map.of());
        });
        BlockState state = getBlockState();
        // Guard so a block state without LIT is left alone instead of failing in cycle.
        if (state.hasProperty(BlockStateProperties.LIT)) {
            // Flips LIT blindly; the next applyRemoteState sets it back if the remote toggle did
            // not take effect.
            level.setBlock(worldPosition, state.cycle(BlockStateProperties.LIT), Block.UPDATE_ALL);
        }
    }

    /** Mirror HA truth into the block face (called from the state listener). */
    @Override
    public void applyRemoteState(HaEntity entity) {
        // Client copies ignore pushes; the server's setBlock with UPDATE_ALL carries the change to
        // clients.
        if (level == null || level.isClientSide) return;
        // Any state other than "on" in any case, such as "off" or "unavailable", shows the face as
        // off.
        boolean on = "on".equalsIgnoreCase(entity.state());
        BlockState state = getBlockState();
        // Writes only on a real change, so repeated identical pushes cause no block updates.
        if (state.hasProperty(BlockStateProperties.LIT)
                && state.getValue(BlockStateProperties.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, on), Block.UPDATE_ALL);
        }
    }

    /** Whether the linked entity supports brightness. */
    public boolean isDimmable() {
        if (owner == null || boundEntityId == null) return false;
        // Reads the connection's entity cache; no connection or no cached entry yields false.
        return HaConnectionManager.getConnection(owner)
                .map(c -> c.entityCache().get(boundEntityId))
                .map(HaEntity::isDimmableLight)
                .orElse(false);
    }

    /** Opens this block's dimmer GUI for {@code player}. */
    public void openDimmerScreen(ServerPlayer player) {
        if (owner == null || boundEntityId == null) return;
        HaEntity entity = HaConnectionManager.getConnection(owner)
                .map(c -> c.entityCache().get(boundEntityId))
                .orElse(null);
        // With no cached entity the screen opens with defaults: on, 100 percent, and no color or
        // color-temperature controls.
        boolean on = entity == null || "on".equalsIgnoreCase(entity.state());
        int brightnessPct = entity != null ? entity.brightnessPct() : 100;
        boolean supportsColor = entity != null && entity.supportsColor();
        boolean supportsColorTemp = entity != null && entity.supportsColorTemp();
        PacketDistributor.sendToPlayer(player, new OpenHaDimmerScreenPacket(
                worldPosition, boundEntityId, brightnessPct, on, supportsColor, supportsColorTemp));
    }

    /**
     * Sets the light's brightness (0..100, HA's brightness_pct) when {@code on},
     * otherwise turns it off.
     */
    public void setBrightness(int brightnessPct, boolean on) {
        if (owner == null || boundEntityId == null || level == null) return;
        // Example: 150 becomes 100 and -5 becomes 0.
        int clamped = Math.max(0, Math.min(100, brightnessPct));
        HaConnectionManager.getConnection(owner).ifPresent(conn -> {
            var domain = HaEntity.domainOf(boundEntityId);
            if (on) {
                conn.callService(domain, "turn_on", boundEntityId, java.util.Map.of("brightness_pct", clamped));
            } else {
                conn.callService(domain, "turn_off", boundEntityId, java.util.Map.of());
            }
        });
        // LIT follows the requested on value whether or not a connection existed for the call.
        BlockState state = getBlockState();
        if (state.hasProperty(BlockStateProperties.LIT)
                && state.getValue(BlockStateProperties.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, on), Block.UPDATE_ALL);
        }
    }

    /**
     * Sets the light's color: a Kelvin value when {@code colorTemp}, otherwise
     * a 0xRRGGBB color. Turns the light on if it was off.
     */
    public void setColor(boolean colorTemp, int value) {
        if (owner == null || boundEntityId == null || level == null) return;
        HaConnectionManager.getConnection(owner).ifPresent(conn -> {
            var domain = HaEntity.domainOf(boundEntityId);
            if (colorTemp) {
                conn.callService(domain, "turn_on", boundEntityId, java.util.Map.of("color_temp_kelvin", value));
            } else {
                // Example: 0xFF8000 gives r=255, g=128, b=0.
                int r = (value >> 16) & 0xFF;
                int g = (value >> 8) & 0xFF;
                int b = value & 0xFF;
                conn.callService(domain, "turn_on", boundEntityId, java.util.Map.of("rgb_color", java.util.List.of(r, g, b)));
            }
        });
        // Both branches called turn_on, so the face is switched on if it was off.
        BlockState state = getBlockState();
        if (state.hasProperty(BlockStateProperties.LIT)
                && !state.getValue(BlockStateProperties.LIT)) {
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, true), Block.UPDATE_ALL);
        }
    }

    /** Called when the host block is broken: drop the subscription. */
    public void onBroken() {
        // Needs level to still be set, since the subscription key is built from the level's
        // dimension.
        unsubscribeIfBound();
    }

    private void unsubscribeIfBound() {
        // Builds the same GlobalPos key used at registration so the unregister matches it.
        if (owner != null && boundEntityId != null && level != null) {
            HaConnectionManager.unregisterSubscriber(owner, boundEntityId,
                    GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    // --- Persistence & sync ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Null fields are left out; loadAdditional turns the missing keys back into null.
        if (owner != null) tag.putUUID("Owner", owner);
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Absent keys clear the fields, so values from before the load do not linger.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses the save format, so clients receive owner and bound id through the update tag.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is filled from getUpdateTag when the server sends block updates.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
