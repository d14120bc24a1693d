/*
 * Links a block with an OPEN property to one cover entity so that the entity's state and the
 * block's open state follow each other. bind resolves the entity through HaBinding with the
 * SET_POSITION capability, drops any earlier subscription, subscribes this position and applies
 * the current state at once. Live updates arrive through applyRemoteState and set OPEN with a
 * trapdoor sound, while toggle asks the owner's connection to call the cover toggle service and
 * flips the block locally. Owner and bound id are persisted and also sent to clients; the redstone
 * flag is kept only in memory.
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Ties a placed block's open/closed state to a single HA cover entity.
 *
 * <p>Block changes happen on the server via {@code setBlock} so every viewer gets the blockstate update.
 */
public class HaCoverBlockEntity extends BlockEntity implements HaBindable, HaLive {

    /**
     * Needed for subscribing and for the service call; toggle and unsubscribeIfBound do nothing
     * while it is null.
     */
    @Nullable private UUID owner;
    @Nullable private String boundEntityId;
    /**
     * Not saved, so it reads false again after each load.
     */
    private boolean redstonePowered = false;

    public HaCoverBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_COVER.get(), pos, blockState);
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
    public @Nullable String getBoundEntityId() { return boundEntityId; }

    /** Binds to a cover entity and subscribes this position to its state changes. */
    @Override
    public @Nullable String bind(UUID playerId, String entityId, BindOptions options) {
        // On failure the lookup's error is returned and the existing binding and subscription stay
        // as they were.
        HaBinding.Lookup found = HaBinding.lookup(
                playerId, entityId, DomainCapability.SET_POSITION, HaMsg.key("purpose.cover"));
        if (found.failed()) return found.error();

        HaEntity entity = found.entity();
        // Must run before boundEntityId is overwritten, because it reads the old id; swapping
        // these lines would leave the old subscription registered.
        unsubscribeIfBound();
        this.boundEntityId = entityId;
        setChanged();

        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            // Syncs the block to the entity's current state at once rather than waiting for the
            // next change.
            applyRemoteState(entity);
        }
        return null;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only on the server and only when both an owner and a binding exist.
        if (level != null && !level.isClientSide() && owner != null && boundEntityId != null) {
            // Re-subscribe when the block entity is loaded.
            HaConnectionManager.registerSubscriber(owner, boundEntityId, GlobalPos.of(level.dimension(), worldPosition));
        }
    }

    /**
     * Reports true only when the value changes: false then true returns true, and a repeated true
     * returns false.
     */
    public boolean updateRedstonePowered(boolean powered) {
        if (powered == redstonePowered) return false;
        redstonePowered = powered;
        return true;
    }

    public void toggle() {
        // Without an owner, a binding or a level nothing happens, including the local flip.
        if (owner == null || boundEntityId == null || level == null) return;
        // The service call needs the owner's connection, but the local flip below happens whether
        // or not one exists.
        HaConnectionManager.getConnection(owner).ifPresent(conn ->
                conn.callService("cover", "toggle", boundEntityId, Map.of()));
        // Optimistic flip so the block reacts immediately; live HA state corrects it if it disagrees.
        BlockState state = getBlockState();
        // Blocks without the OPEN property are left untouched.
        if (state.hasProperty(BlockStateProperties.OPEN)) {
            setOpen(state, !state.getValue(BlockStateProperties.OPEN));
        }
    }

    private void setOpen(BlockState state, boolean open) {
        // UPDATE_ALL sends the new blockstate to clients; the null player makes the sound play for
        // everyone nearby.
        level.setBlock(worldPosition, state.setValue(BlockStateProperties.OPEN, open), Block.UPDATE_ALL);
        level.playSound(null, worldPosition,
                open ? SoundEvents.BAMBOO_WOOD_TRAPDOOR_OPEN : SoundEvents.BAMBOO_WOOD_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.5f, 1.1f);
    }

    @Override
    public void applyRemoteState(HaEntity entity) {
        if (level == null || level.isClientSide()) return;
        // Only "open" and "opening", in any case, count as open; "closed", "closing" and any other
        // state mean closed.
        boolean open = "open".equalsIgnoreCase(entity.state()) || "opening".equalsIgnoreCase(entity.state());
        BlockState state = getBlockState();
        // Skipped when the block already matches, so repeated identical states cause no block
        // update or sound.
        if (state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN) != open) {
            setOpen(state, open);
        }
    }

    /**
     * Only removes the subscription; the bound id itself is kept.
     */
    public void onBroken() {
        unsubscribeIfBound();
    }

    private void unsubscribeIfBound() {
        // A missing owner, binding or level means nothing was subscribed, so there is nothing to
        // remove.
        if (owner == null || boundEntityId == null || level == null) return;
        HaConnectionManager.unregisterSubscriber(owner, boundEntityId, GlobalPos.of(level.dimension(), worldPosition));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        // Left out when unbound, and loadAdditional reads the missing key back as null.
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the owner and bound id; the redstone flag is never included.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
