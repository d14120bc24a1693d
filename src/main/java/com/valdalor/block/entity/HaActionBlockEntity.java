/*
 * Links a block to one Home Assistant entity in one of two modes chosen at bind time. In trigger
 * mode, updateRedstonePowered reports changes in the redstone signal and fire calls the entity's
 * press or turn_on service. In presence mode, the block registers its position with
 * HaConnectionManager and mirrors whether the owner has a live connection into its LIT state and
 * an input_boolean helper. The owner, bound id and mode are saved to NBT and sent to clients; the
 * redstone and presence flags exist only at runtime.
 */
package com.valdalor.block.entity;

import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class HaActionBlockEntity extends BlockEntity implements HaBindable {
    /**
     * Null until setOwner runs; while it is null, isOwnedBy is false and fire does nothing.
     */
    @Nullable
    private UUID owner;

    @Nullable
    private String boundEntityId;

    private boolean useOwnPresence = false;

    /**
     * The last redstone level seen, kept for change detection and never saved, so it starts false
     * after each load.
     */
    private boolean redstonePowered = false;

    /**
     * The last presence value applied; it is unsaved and starts false, so the first online report
     * after loading counts as a change.
     */
    private boolean present = false;

    public HaActionBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_ACTION.get(), pos, blockState);
    }

    @Override
    public boolean isOwnedBy(Player player) {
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

    public boolean isUseOwnPresence() {
        return useOwnPresence;
    }

    public boolean isPresent() {
        return present;
    }

    @Override
    @Nullable
    public String bind(UUID playerId, String entityId, BindOptions options) {
        boolean useOwnPresence = options.useOwnPresence();
        HaBinding.Lookup found = HaBinding.lookup(playerId, entityId);
        if (found.failed()) {
            return found.error();
        }
        HaEntity entity = found.entity();
        DomainCapability capability = useOwnPresence ? DomainCapability.PRESENCE : DomainCapability.TRIGGER;
        if (!capability.supports(entity.domain())) {
            return useOwnPresence
                    ? entityId + " is a " + entity.domain() + " - presence mode only binds to input_boolean helpers (create one in Home Assistant: Settings > Devices & Services > Helpers > Toggle)"
                    : entityId + " is a " + entity.domain() + " - redstone mode only fires script, scene, button, switch, light, input_boolean or fan entities";
        }
        // Compared against the field before the field is overwritten below.
        boolean modeChanged = this.useOwnPresence != useOwnPresence;
        // Must run before the fields are reassigned, because unregisterIfBound checks the old mode
        // and id to decide whether a presence registration exists.
        unregisterIfBound();
        this.boundEntityId = entityId;
        this.useOwnPresence = useOwnPresence;
        // Clearing both flags means the next redstone reading or presence report after rebinding
        // counts as a change.
        this.redstonePowered = false;
        this.present = false;
        setChanged();
        // Switching modes clears a leftover lit state. UPDATE_ALL updates neighbours and sends the
        // change to clients.
        if (modeChanged && level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            if (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT)) {
                level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, false), Block.UPDATE_ALL);
            }
        }
        if (useOwnPresence && level != null) {
            HaConnectionManager.registerPresenceBlock(owner, GlobalPos.of(level.dimension(), worldPosition));
            // Forced, because present was just reset: with the owner offline, a non-forced call
            // would see false == false and leave the newly bound helper untouched. "Online" here
            // means getConnection returned a connection.
            applyPresence(HaConnectionManager.getConnection(owner).isPresent(), true);
        }
        return null;
    }

    @Override
    public BindOptions currentOptions() {
        // Only the presence flag reflects this block; min and max always come from the defaults.
        return new BindOptions(BindOptions.DEFAULT.min(), BindOptions.DEFAULT.max(), useOwnPresence);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On server load, a fully bound presence block registers its position again and syncs
        // without forcing, so it acts only when the owner is online at that moment.
        if (level != null && !level.isClientSide && useOwnPresence && owner != null && boundEntityId != null) {
            HaConnectionManager.registerPresenceBlock(owner, GlobalPos.of(level.dimension(), worldPosition));
            applyPresence(HaConnectionManager.getConnection(owner).isPresent());
        }
    }

    public void applyPresence(boolean online) {
        applyPresence(online, false);
    }

    /**
     * Trigger-mode blocks ignore presence reports. LIT is written only if the block has that
     * property and its value differs. The input_boolean service call goes through the owner's
     * connection only when getConnection returns one.
     */
    private void applyPresence(boolean online, boolean force) {
        if (!useOwnPresence || (!force && online == present)) {
            return;
        }
        present = online;
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            if (state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT) != online) {
                level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, online), Block.UPDATE_ALL);
            }
        }
        if (owner != null && boundEntityId != null) {
            HaConnectionManager.getConnection(owner)
                    .ifPresent(connection -> connection.callService(
                            "input_boolean", online ? "turn_on" : "turn_off",
                            boundEntityId, Map.of()));
        }
    }

    /**
     * Always false in presence mode. Otherwise it returns true only on a change: going from false
     * to true returns true, and repeating true returns false.
     */
    public boolean updateRedstonePowered(boolean powered) {
        if (useOwnPresence || powered == redstonePowered) {
            return false;
        }
        redstonePowered = powered;
        return true;
    }

    public void fire() {
        if (useOwnPresence || owner == null || boundEntityId == null || level == null || level.isClientSide) {
            return;
        }
        HaConnectionManager.getConnection(owner).ifPresent(connection -> {
            // The service depends on the domain taken from the bound id: button entities are
            // pressed, and every other domain gets turn_on.
            String domain = HaEntity.domainOf(boundEntityId);
            String service = "button".equals(domain) ? "press" : "turn_on";
            connection.callService(domain, service, boundEntityId, Map.of());
        });
    }

    /**
     * Only presence-mode blocks hold a registration, so breaking a trigger-mode block has nothing
     * to release.
     */
    public void onBroken() {
        unregisterIfBound();
    }

    private void unregisterIfBound() {
        if (useOwnPresence && owner != null && boundEntityId != null && level != null) {
            HaConnectionManager.unregisterPresenceBlock(owner, GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the owner, bound id and mode are written, which is why redstonePowered and present
        // reset on reload.
        if (owner != null) tag.putUUID("Owner", owner);
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
        tag.putBoolean("UseOwnPresence", useOwnPresence);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys load as null, and a missing mode flag reads as false, which selects trigger
        // mode.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
        useOwnPresence = tag.getBoolean("UseOwnPresence");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Reuses saveAdditional so clients receive the owner, bound id and mode; getUpdatePacket
        // below sends this tag.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
