/*
 * Ties a redstone-emitting block to one remote entity reached through HaConnectionManager. bind
 * looks the entity up and chooses between on/off mode and numeric mode. It then moves the
 * subscription, keyed by owner, entity id and global position, to the new entity. Each remote
 * update reaches applyRemoteState, which maps the entity's state onto the block's POWER level from
 * 0 to 15 and notifies neighbors. The subscription is not persisted: onLoad registers it again,
 * and onBroken removes it. All fields are saved to NBT and sent whole to clients through the
 * update tag.
 */
package com.valdalor.block.entity;

import com.valdalor.block.HaSensorBlock;
import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class HaSensorBlockEntity extends BlockEntity implements HaBindable, HaLive {
    @Nullable
    private UUID owner;
    @Nullable
    private String boundEntityId;
    /**
     * min and max are written only by a numeric bind and read only in numeric mode, but they are
     * saved in both modes.
     */
    private boolean numericMode = false;
    private double min = 0.0;
    private double max = 100.0;

    public HaSensorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_SENSOR.get(), pos, blockState);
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

    public boolean isNumericMode() {
        return numericMode;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public int getCurrentPower() {
        BlockState state = getBlockState();
        // A state without a POWER property reports 0.
        return state.hasProperty(BlockStateProperties.POWER) ? state.getValue(BlockStateProperties.POWER) : 0;
    }

    @Override
    @Nullable
    public String bind(UUID playerId, String entityId, BindOptions options) {
        HaBinding.Lookup found = HaBinding.lookup(playerId, entityId);
        if (found.failed())
            return found.error();

        HaEntity entity = found.entity();

        double requestedMin = options.min();
        double requestedMax = options.max();
        boolean numeric;
        // Entities whose domain supports on/off reading always use on/off mode, even when their
        // state happens to parse as a number.
        if (DomainCapability.READ_ON_OFF_STATE.supports(entity.domain())) {
            numeric = false;
        } else if (parseNumber(entity.state()) != null) {
            numeric = true;
            // Equal bounds are rejected, and so is NaN in either bound, because the negated
            // comparison fails for them.
            if (!(requestedMin < requestedMax))
                return HaMsg.key("err.min_max");
        } else {
            return HaMsg.key("err.unsupported_sensor", entityId, entity.state());
        }

        // This must run before boundEntityId is overwritten, because it reads the old id to
        // unregister the old subscription.
        unsubscribeIfBound();
        this.boundEntityId = entityId;
        this.numericMode = numeric;
        if (numeric) {
            this.min = requestedMin;
            this.max = requestedMax;
        }
        setChanged();

        // Without a level, registration waits for onLoad. That call registers only when an owner
        // is set.
        if (level != null) {
            HaConnectionManager.registerSubscriber(owner, entityId, GlobalPos.of(level.dimension(), worldPosition));
            // Applying the current state right away sets the output without waiting for the next
            // remote update.
            applyRemoteState(entity);
        }
        return null;
    }

    @Override
    public BindOptions currentOptions() {
        // The third option is always false here.
        return new BindOptions(min, max, false);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration happens only on the server, and only when both an owner and a bound entity
        // are known.
        if (level != null && !level.isClientSide && owner != null && boundEntityId != null)
            HaConnectionManager.registerSubscriber(owner, boundEntityId, GlobalPos.of(level.dimension(), worldPosition));
    }

    @Override
    public void applyRemoteState(HaEntity entity) {
        if (level == null || level.isClientSide)
            return;

        int power;
        if (numericMode) {
            Double value = parseNumber(entity.state());
            // A numeric state that does not parse leaves the current power unchanged instead of
            // dropping it to 0.
            if (value == null)
                return;
            double clamped = Mth.clamp(value, min, max);
            // With min 0 and max 100, a value of 50 gives t 0.5, which becomes 7.5 and rounds to
            // 8. A value of 150 clamps to 100 and gives 15. Loaded bounds can be equal, and the
            // guard then avoids dividing by zero by giving 0.
            double t = max > min ? (clamped - min) / (max - min) : 0.0;
            power = (int) Math.round(t * 15.0);
        } else {
            // Any state other than "on", ignoring case, gives 0.
            power = "on".equalsIgnoreCase(entity.state()) ? 15 : 0;
        }

        BlockState state = getBlockState();
        // Nothing is written when POWER is missing or already matches the new level.
        if (!state.hasProperty(BlockStateProperties.POWER) || state.getValue(BlockStateProperties.POWER) == power)
            return;
        level.setBlock(worldPosition, state.setValue(BlockStateProperties.POWER, power), Block.UPDATE_ALL);
        level.updateNeighborsAt(worldPosition, state.getBlock());
        level.updateNeighborsAt(HaSensorBlock.attachmentPos(state, worldPosition), state.getBlock());
    }

    @Nullable
    private static Double parseNumber(String state) {
        try {
            return Double.parseDouble(state);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public void onBroken() {
        unsubscribeIfBound();
    }

    private void unsubscribeIfBound() {
        // With no level, no position can be built, so nothing is unregistered.
        if (owner != null && boundEntityId != null && level != null)
            HaConnectionManager.unregisterSubscriber(owner, boundEntityId, GlobalPos.of(level.dimension(), worldPosition));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null)
            tag.putUUID("Owner", owner);
        if (boundEntityId != null)
            tag.putString("BoundEntityId", boundEntityId);
        tag.putBoolean("NumericMode", numericMode);
        tag.putDouble("Min", min);
        tag.putDouble("Max", max);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
        numericMode = tag.contains("NumericMode") && tag.getBoolean("NumericMode");
        // The fallbacks match the field initializers.
        min = tag.contains("Min") ? tag.getDouble("Min") : 0.0;
        max = tag.contains("Max") ? tag.getDouble("Max") : 100.0;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries every saved field, including the owner, to clients.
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
