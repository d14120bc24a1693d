/*
 * Keeps an owner and an ordered set of up to 24 entity ids and links this block's position to
 * those entities through HaConnectionManager subscriptions keyed by owner, entity id and
 * dimension-qualified position. tryAdd checks a candidate against the player's connection cache
 * before storing and subscribing; remove and onBroken unregister, and onLoad re-registers the
 * saved set on the server. Incoming state arrives through applyRemoteState and is forwarded only
 * to the owner while online, and sendKnownStatesTo pushes every cached state at once. The id list
 * is persisted in order and is also sent to clients in the update tag.
 */
package com.valdalor.block.entity;

import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.HaControllerStatePacket;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Controller block bound to an ordered set of HA entities.
 *
 * <p>The bound set is persisted. State changes of bound entities are forwarded to the online owner
 * as {@link HaControllerStatePacket}s.
 */
public class HaControllerBlockEntity extends BlockEntity implements HaLive {

    /** Maximum number of entities per controller. */
    public static final int MAX_ENTITIES = 24;

    /**
     * Subscriptions are registered under this id, so onLoad, remove and onBroken skip their
     * subscriber calls while it is null.
     */
    @Nullable private UUID owner;
    /** Kept in insertion order. */
    private final Set<String> boundEntityIds = new LinkedHashSet<>();

    public HaControllerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_CONTROLLER.get(), pos, blockState);
    }

    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Ordered snapshot of the bound entity ids. */
    public List<String> getBoundEntityIds() {
        // An unmodifiable copy in insertion order; changing the returned list cannot alter the
        // bound set.
        return List.copyOf(boundEntityIds);
    }

    /** Server side: re-registers the subscriptions for all bound entities. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Server only and only with an owner; subscriptions are registered in the set's order.
        if (level != null && !level.isClientSide() && owner != null) {
            GlobalPos gp = GlobalPos.of(level.dimension(), worldPosition);
            for (String entityId : boundEntityIds) {
                HaConnectionManager.registerSubscriber(owner, entityId, gp);
            }
        }
    }

    /** @return an error message key, or {@code null} on success. */
    @Nullable
    public String tryAdd(ServerPlayer player, String entityId) {
        // Checks run in this order, so with 24 ids bound, re-adding one of them reports
        // already_added while a new id reports controller_full.
        if (boundEntityIds.contains(entityId)) return HaMsg.key("err.already_added", entityId);
        if (boundEntityIds.size() >= MAX_ENTITIES) return HaMsg.key("err.controller_full", MAX_ENTITIES);
        // This check separates having no connection from an entity missing from the cache; the
        // following lookup reads the cache.
        if (HaConnectionManager.getConnection(player.getUUID()).isEmpty()) return HaMsg.key("err.not_connected");
        HaEntity entity = HaConnectionManager.getConnection(player.getUUID())
                .map(c -> c.entityCache().get(entityId))
                .orElse(null);
        if (entity == null) return HaMsg.key("err.not_exposed", entityId);
        // Entities whose domain DomainCapability does not recognise are rejected even when present
        // in the cache.
        if (!DomainCapability.isKnownDomain(entity.domain()))
            return HaMsg.key("err.unsupported_domain", entityId, entity.domain());

        // Only reached after every check passes, so a rejected id never enters the set.
        boundEntityIds.add(entityId);
        setChanged();
        // Without a level the id is still stored; onLoad registers it once the block loads on the
        // server with an owner.
        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
        }
        return null;
    }

    public void remove(String entityId) {
        // Set.remove returns false for an unbound id, so nothing is marked dirty or unregistered
        // in that case.
        if (boundEntityIds.remove(entityId)) {
            setChanged();
            if (level != null && owner != null) {
                HaConnectionManager.unregisterSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            }
        }
    }

    /** Sends the cached state of every bound entity to the player. */
    public void sendKnownStatesTo(ServerPlayer player) {
        // With no connection nothing is sent, and bound ids absent from the cache are skipped.
        HaConnectionManager.getConnection(player.getUUID()).ifPresent(conn -> {
            for (String entityId : boundEntityIds) {
                HaEntity e = conn.entityCache().get(entityId);
                if (e != null) {
                    PacketDistributor.sendToPlayer(player, new HaControllerStatePacket(
                            worldPosition, e.entityId(), e.domain(), e.friendlyName(), e.state()));
                }
            }
        });
    }

    @Override
    public void applyRemoteState(HaEntity entity) {
        // Only the server forwards state, and only to the owner, never to other players.
        if (level == null || level.isClientSide() || owner == null || level.getServer() == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) return; // owner offline
        PacketDistributor.sendToPlayer(player, new HaControllerStatePacket(
                worldPosition, entity.entityId(), entity.domain(), entity.friendlyName(), entity.state()));
    }

    /** Tears down this block's subscriptions. */
    public void onBroken() {
        // The bound set is kept; only the subscriptions are removed.
        if (level == null || owner == null) return;
        GlobalPos gp = GlobalPos.of(level.dimension(), worldPosition);
        for (String entityId : boundEntityIds) {
            HaConnectionManager.unregisterSubscriber(owner, entityId, gp);
        }
    }

    // ---- Persistence ---------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        // The list follows the set's insertion order, so a reload restores the same ordering.
        ListTag list = new ListTag();
        for (String entityId : boundEntityIds) list.add(StringTag.valueOf(entityId));
        tag.put("BoundEntityIds", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Cleared first so reloading replaces the ids rather than merging with old ones; duplicate
        // strings in the tag collapse into one entry.
        boundEntityIds.clear();
        if (tag.contains("BoundEntityIds")) {
            ListTag list = tag.getList("BoundEntityIds", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) boundEntityIds.add(list.getString(i));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the owner and the full ordered id list.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

}
