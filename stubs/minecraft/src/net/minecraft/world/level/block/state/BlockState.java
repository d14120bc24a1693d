// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One state of a block. States are canonical (one object per value combination), so == works.
 * The public wrappers at the end are how the level calls the block's protected hooks.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private int lightEmission = -1;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return this;
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().state(changed);
    }

    /** The property's next value, wrapping to the first. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        return setValue(property, possible.get((possible.indexOf(getValue(property)) + 1) % possible.size()));
    }

    public boolean isAir() {
        return owner.properties.isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    public FluidState getFluidState() {
        // This stub always gives the empty fluid. In Minecraft the block supplies the fluid for
        // each state, such as water in a waterlogged state.
        return FluidState.EMPTY;
    }

    /** Light from the block's lightLevel function for this state. */
    public int getLightEmission() {
        if (lightEmission < 0) lightEmission = owner.properties.lightEmission.applyAsInt(this);
        return lightEmission;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    /** Whether the collision shape covers the whole given face of the cell (full cubes: every face). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Each box from toAabbs is tested on its own in this stub. Minecraft tests whether the
        // shape's combined face fills the whole square, so several boxes that only cover the face
        // together count as sturdy there but not here.
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            if (covers(box, face)) return true;
        }
        return false;
    }

    private static boolean covers(AABB b, Direction face) {
        double e = 1.0E-7;
        boolean x = b.minX <= e && b.maxX >= 1 - e;
        boolean y = b.minY <= e && b.maxY >= 1 - e;
        boolean z = b.minZ <= e && b.maxZ >= 1 - e;
        return switch (face) {
            case DOWN -> b.minY <= e && x && z;
            case UP -> b.maxY >= 1 - e && x && z;
            case NORTH -> b.minZ <= e && x && y;
            case SOUTH -> b.maxZ >= 1 - e && x && y;
            case WEST -> b.minX <= e && y && z;
            case EAST -> b.maxX >= 1 - e && y && z;
        };
    }

    /** A full opaque cube: carries redstone power through it. */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        // This stub derives the result from canOcclude and from all six faces being sturdy. In
        // Minecraft it comes from a per-block predicate set in the block properties, which blocks
        // can override.
        if (!owner.properties.canOcclude) return false;
        for (Direction d : Direction.values()) {
            if (!isFaceSturdy(level, pos, d)) return false;
        }
        return true;
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void neighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return owner.toString();
        StringJoiner joiner = new StringJoiner(",", owner + "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + name(property, value)));
        return joiner.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
