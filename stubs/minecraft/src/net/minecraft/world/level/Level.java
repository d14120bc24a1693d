// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A world as a map of positions to block states (absent = air), block entities and entities.
 * No chunks: every position within the build height counts as loaded.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final int MIN_Y = -64, MAX_Y = 320;
    private static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, MAX_UPDATE_DEPTH = 512;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<BlockEntity> pendingLoad = new ArrayList<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    protected long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** A copy of the level's block entities. */
    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Every position holding a non-air state. */
    public Set<BlockPos> allBlockPositions() {
        return Set.copyOf(states.keySet());
    }

    // ---- Changing blocks ----

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /**
     * What the game does: store the state; the old block's onRemove (server side, also for same-block
     * state changes; its super removes the block entity when the block changes); a new block entity from
     * newBlockEntity whose onLoad runs on the next level tick, or the kept one updated to the new state;
     * client sync on UPDATE_CLIENTS; neighbours' neighborChanged and updateShape on UPDATE_NEIGHBORS.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int depth) {
        if (!isLoaded(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (!isClientSide) old.onRemove(this, pos, state, false);
        if (!sameBlock && getBlockEntity(pos) != null) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return true; // onRemove changed this position itself
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) addNewBlockEntity(pos, state);
            else be.setBlockState(state);
        } else if (getBlockEntity(pos) != null) {
            removeBlockEntity(pos);
        }
        if ((flags & UPDATE_CLIENTS) != 0) blockChanged(pos);
        if ((flags & UPDATE_NEIGHBORS) != 0 && !isClientSide) {
            updateNeighborsAt(pos, old.getBlock());
            if (depth > 0) updateNeighbourShapes(pos, state, flags & ~UPDATE_NEIGHBORS, depth - 1);
        }
        return true;
    }

    private void addNewBlockEntity(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
        BlockEntity be = entityBlock.newBlockEntity(pos, state);
        if (be == null) return;
        addBlockEntity(be);
    }

    /** Puts a block entity into the level; its onLoad runs on the next level tick. */
    public void addBlockEntity(BlockEntity be) {
        BlockEntity previous = blockEntities.put(be.getBlockPos(), be);
        if (previous != null && previous != be) previous.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        pendingLoad.add(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            pendingLoad.remove(be);
            be.setRemoved();
        }
    }

    /** Each neighbour's updateShape for this change; a neighbour that turns into air is broken with drops. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int depth) {
        for (Direction dir : Direction.values()) {
            BlockPos neighbourPos = pos.relative(dir);
            BlockState neighbour = getBlockState(neighbourPos);
            if (neighbour.isAir()) continue;
            BlockState updated = neighbour.updateShape(dir.getOpposite(), state, this, neighbourPos, pos);
            if (updated == neighbour) continue;
            if (updated.isAir()) destroyBlock(neighbourPos, true, null, depth);
            else setBlock(neighbourPos, updated, flags, depth);
        }
    }

    /** Hook for client sync of a changed position (server levels send it to the client mirror). */
    protected void blockChanged(BlockPos pos) {
    }

    /** Sends the position's state and block-entity update packet to the clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockChanged(pos.immutable());
    }

    /** Tells the six neighbours that the block at {@code pos} changed (their neighborChanged). */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction dir : Direction.values()) {
            BlockPos neighbourPos = pos.relative(dir);
            getBlockState(neighbourPos).neighborChanged(this, neighbourPos, source, pos, false);
        }
    }

    public boolean destroyBlock(BlockPos pos, boolean dropItems) {
        return destroyBlock(pos, dropItems, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropItems, @Nullable Entity breaker) {
        return destroyBlock(pos, dropItems, breaker, MAX_UPDATE_DEPTH);
    }

    /** Drops the block's loot-table items (server only) as item entities, then sets air with full updates. */
    public boolean destroyBlock(BlockPos pos, boolean dropItems, @Nullable Entity breaker, int depth) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        MinecraftServer server = getServer();
        if (dropItems && !isClientSide && server != null) {
            for (ItemStack drop : server.reloadableRegistries().getLootTable(state.getBlock().getLootTable()).getRandomItems()) {
                if (!drop.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_NEIGHBORS | UPDATE_CLIENTS, depth);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- Redstone ----

    /** Strong power the block at {@code pos} sends towards {@code dir} (dir points from the asker to it). */
    public int getDirectSignal(BlockPos pos, Direction dir) {
        return getBlockState(pos).getDirectSignal(this, pos, dir);
    }

    /** Strongest strong power any neighbour sends into {@code pos}. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction dir : Direction.values()) best = Math.max(best, getDirectSignal(pos.relative(dir), dir));
        return best;
    }

    /** Power coming out of {@code pos} towards {@code dir}: its own signal, and for a solid block the strong power it carries. */
    public int getSignal(BlockPos pos, Direction dir) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, dir);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction dir : Direction.values()) {
            if (getSignal(pos.relative(dir), dir) > 0) return true;
        }
        return false;
    }

    // ---- Entities ----

    /** Adds a new entity; false when it was already removed or one with its UUID exists. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Called by Entity.discard. */
    public void entityRemoved(Entity entity) {
        entities.remove(entity.getUUID(), entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (type.isInstance(entity) && entity.isAlive() && entity.intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    // ---- Ray casts ----

    /** Walks the blocks along the segment and returns the first hit of a block shape, MISS when clear. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        BlockPos end = BlockPos.containing(to.x, to.y, to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = state.isAir() ? null : ctx.getBlockShape(state, this, pos).clip(from, to, pos);
            if (hit != null) return hit;
            if (pos.equals(end)) break;
            double next = Math.min(tMaxX, Math.min(tMaxY, tMaxZ));
            if (next > 1) break;
            if (next == tMaxX) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (next == tMaxY) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(-dx, -dy, -dz), end);
    }

    // ---- Ticking ----

    /** Deferred onLoad of new block entities, then every block entity's ticker (from its block's getTicker). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        List<BlockEntity> loading = new ArrayList<>(pendingLoad);
        pendingLoad.clear();
        for (BlockEntity be : loading) {
            if (blockEntities.get(be.getBlockPos()) == be && !be.isRemoved()) be.onLoad();
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos()) != be) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    protected void tickEntities() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isAlive()) entity.tick();
        }
    }
}
