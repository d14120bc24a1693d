/*
 * Turns a block into a player motion sensor that runs on the server and checks once every ten
 * ticks whether any player inside a cube around it has an unblocked view to it. A detection turns
 * the block's POWERED property on. That power is kept for the configured hold time after the last
 * detection, counted down in ten-tick steps. Range and hold time are clamped both when set and
 * when loaded. Only the owner and these two settings are saved.
 */
package com.valdalor.block.entity;

import com.valdalor.block.HaMotionSensorBlock;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HaMotionSensorBlockEntity extends BlockEntity {
    /**
     * The range is how far the block's own one-block box is inflated on every side, so a range of
     * 5 gives a cube 11 blocks wide.
     */
    public static final double MIN_RANGE = 1.0;
    public static final double MAX_RANGE = 16.0;
    public static final double DEFAULT_RANGE = 5.0;
    public static final int MIN_HOLD_TICKS = 0;
    public static final int MAX_HOLD_TICKS = 400;
    public static final int DEFAULT_HOLD_TICKS = 60;

    private static final int CHECK_INTERVAL_TICKS = 10;

    @Nullable
    private UUID owner;
    private double range = DEFAULT_RANGE;
    private int holdTicks = DEFAULT_HOLD_TICKS;

    /**
     * This starts at 0 and is never saved, so the first tick after placing or loading drops it to
     * -1 and runs a check at once.
     */
    private int ticksUntilCheck = 0;
    /**
     * This is not saved, so a reload clears any hold in progress until the next detection.
     */
    private int holdTicksRemaining = 0;

    public HaMotionSensorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.HA_MOTION_SENSOR.get(), pos, blockState);
    }

    public boolean isOwnedBy(Player player) {
        // A sensor with no owner is treated as owned by nobody.
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public double getRange() {
        return range;
    }

    public int getHoldTicks() {
        return holdTicks;
    }

    /**
     * Out-of-range input is clamped rather than rejected: range 20 becomes 16, and hold -5 becomes
     * 0.
     */
    public void setSettings(double range, int holdTicks) {
        this.range = Mth.clamp(range, MIN_RANGE, MAX_RANGE);
        this.holdTicks = Mth.clamp(holdTicks, MIN_HOLD_TICKS, MAX_HOLD_TICKS);
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, HaMotionSensorBlockEntity be) {
        if (level.isClientSide)
            return;
        be.ticksUntilCheck--;
        if (be.ticksUntilCheck > 0)
            return;
        be.ticksUntilCheck = CHECK_INTERVAL_TICKS;

        // The entity list comes from this box, so a player in a corner of the cube can be farther
        // away than the range.
        AABB area = new AABB(pos).inflate(be.range);
        boolean detected = false;
        // The first player in view ends the scan, because one sighting is enough to power the
        // block.
        for (Player player : level.getEntitiesOfClass(Player.class, area)) {
            if (hasLineOfSight(level, pos, player)) {
                detected = true;
                break;
            }
        }

        if (detected) {
            be.holdTicksRemaining = be.holdTicks;
        } else if (be.holdTicksRemaining > 0) {
            // With a hold of 60, the checks after the last sighting leave 50, 40, 30, 20, 10 and
            // then 0. Power therefore drops on the sixth check, about 60 ticks later. A hold below
            // 10 drops power on the very next undetected check.
            be.holdTicksRemaining = Math.max(0, be.holdTicksRemaining - CHECK_INTERVAL_TICKS);
        }

        boolean shouldBePowered = detected || be.holdTicksRemaining > 0;
        // The block is only written when the output changes. Both the sensor's own position and
        // its attachment position are notified, so the block it is mounted on passes on the
        // signal.
        if (state.hasProperty(BlockStateProperties.POWERED)
                && state.getValue(BlockStateProperties.POWERED) != shouldBePowered) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, shouldBePowered), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, state.getBlock());
            level.updateNeighborsAt(HaMotionSensorBlock.attachmentPos(state, pos), state.getBlock());
        }
    }

    private static boolean hasLineOfSight(Level level, BlockPos pos, Player player) {
        Vec3 center = Vec3.atCenterOf(pos);
        Vec3 eyePos = player.getEyePosition();
        Vec3 toTarget = eyePos.subtract(center);
        double distance = toTarget.length();
        // An eye point within one block of the center counts as seen without a ray cast.
        if (distance < 1.0)
            return true;
        Vec3 direction = toTarget.scale(1.0 / distance);
        // Starting 0.9 blocks out along the ray puts the origin outside the sensor's own cube in
        // every direction, because the cube's corner is only about 0.87 from the center. This
        // keeps the sensor from blocking its own ray.
        Vec3 from = center.add(direction.scale(0.9));

        BlockHitResult hit = level.clip(
                new ClipContext(from, eyePos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray tests collision shapes and ignores fluids, so water does not block the view.
        // Only a ray that hits nothing counts as line of sight.
        return hit.getType() == HitResult.Type.MISS;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null)
            tag.putUUID("Owner", owner);
        tag.putDouble("Range", range);
        tag.putInt("HoldTicks", holdTicks);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Missing keys fall back to the defaults, and stored values are clamped again in case they
        // are out of range.
        range = tag.contains("Range") ? Mth.clamp(tag.getDouble("Range"), MIN_RANGE, MAX_RANGE) : DEFAULT_RANGE;
        holdTicks = tag.contains("HoldTicks") ? Mth.clamp(tag.getInt("HoldTicks"), MIN_HOLD_TICKS, MAX_HOLD_TICKS) : DEFAULT_HOLD_TICKS;
    }
}
