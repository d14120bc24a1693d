package com.valdalor.block.entity;

import com.valdalor.HaConfig;
import com.valdalor.block.HaVacuumDockBlock;
import com.valdalor.network.HaBinding;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.HaVacuumStatePacket;
import com.valdalor.network.packet.OpenHaVacuumScreenPacket;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;
import com.valdalor.registry.ModBlockEntities;
import com.valdalor.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dock for a bound Home Assistant vacuum ({@code vacuum.*}).
 *
 * <p>While the vacuum is cleaning (remotely or via the manual toggle), a block display entity
 * leaves the dock and drives a coverage route over walkable floor cells around the dock,
 * optionally picking up nearby items into its bin. Headings change by a capped amount per tick
 * and the display only moves forward once aligned with its target. Because a block display
 * renders from its corner, the entity position is offset so the rotated cube stays centred.
 *
 * <p>When cleaning stops, the rover plans a route to the cell in front of the dock, drives into
 * the dock, empties its bin there and is replaced by a parked display. Breaking the dock
 * unsubscribes it and discards both display entities.
 */
public class HaVacuumDockBlockEntity extends BlockEntity implements HaBindable, HaLive {

    /** Movement and docking-ramp settings (blocks / degrees). */
    private static final double WAYPOINT_EPSILON = 0.03;
    private static final float MAX_TURN_DEGREES_PER_TICK = 6.0F;
    private static final float ALIGNED_DEGREES = 1.0F;
    private static final double RAMP_HEIGHT = 0.125;
    private static final double RAMP_START_DISTANCE = 0.45;
    private static final double RAMP_CLIMB_DISTANCE = 0.2;

    private static int roamRadiusCells() {
        // The config value is rounded and kept at least 1: 2.4 gives 2 and 0.3 gives 1.
        return Math.max(1, (int) Math.round(HaConfig.VACUUM_ROAM_RADIUS.get()));
    }

    private static double roamSpeedPerTick() {
        return HaConfig.VACUUM_SPEED.get();
    }

    /** Block state shown by the display entities. */
    private static final BlockState ROAMING_VISUAL_STATE = ModBlocks.HA_VACUUM_ROBOT.get().defaultBlockState();

    /** Offset of the docked position from the block centre toward the facing direction. */
    private static final double DOCK_OPEN_SIDE_OFFSET = 0.1875;

    /** Radius for items to be picked up by the roaming vacuum. */
    private static final double PICKUP_RADIUS = 0.75;

    /** Inventory slots for collected items (3 rows of 9). */
    private static final int STORAGE_SIZE = 27;

    /** Owning player, persisted as {@code Owner}. */
    @Nullable private UUID owner;
    @Nullable private String boundEntityId;
    private boolean redstonePowered = false;
    /** Last remote (HA-reported) cleaning state. */
    private boolean remoteCleaning = false;
    /** Manual override toggled from the GUI. */
    private boolean manualRunning = false;
    /** Whether the vacuum picks up nearby item entities. */
    private boolean itemPickupEnabled = true;

    /** Collected items in the vacuum's bin. */
    private final NonNullList<ItemStack> storedItems = NonNullList.withSize(STORAGE_SIZE, ItemStack.EMPTY);

    /**
     * UUID of the currently roaming display entity (null when parked or none exists).
     * Moved on every tick and discarded on park or removal.
     */
    @Nullable private UUID roamingEntityUuid;

    private enum Mode { IDLE, COVERAGE, HOME }

    private Mode mode = Mode.IDLE;
    private List<VacuumRoute.Cell> route = List.of();
    private int routeIndex = 0;
    private boolean coverageAlongX = true;
    private boolean docking = false;
    private float currentHeading = 0.0F;
    @Nullable private UUID parkedEntityUuid;

    public HaVacuumDockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HA_VACUUM_DOCK.get(), pos, state);
    }

    /** Whether the player may interact on behalf of {@link #owner}. */
    @Override
    public boolean isOwnedBy(Player player) {
        return owner != null && HaConnectionManager.canInteract(owner, player);
    }

    public void setOwner(UUID uuid) {
        owner = uuid;
        setChanged();
    }

    @Override
    @Nullable
    public String getBoundEntityId() {
        return boundEntityId;
    }

    @Override
    @Nullable
    public String bind(UUID binder, String entityId, BindOptions options) {
        // A non-null return is the error to show; null means the binding succeeded.
        HaBinding.Lookup found = HaBinding.lookup(binder, entityId,
                DomainCapability.VACUUM_CONTROL, HaMsg.key("purpose.vacuum"));
        if (found.failed()) return found.error();
        HaEntity entity = found.entity();

        // The previous subscription is removed before the id changes, because unsubscribing needs
        // the old id.
        unsubscribeIfBound();
        boundEntityId = entityId;
        setChanged();

        // Without a level, subscribing happens in onLoad from the saved owner and id.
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
        // Client copies never subscribe; only the server side receives HA updates.
        if (level == null || level.isClientSide) return;
        if (owner == null || boundEntityId == null) return;
        HaConnectionManager.registerSubscriber(owner, boundEntityId,
                GlobalPos.of(level.dimension(), worldPosition));
    }

    /** Calls {@code start} or {@code return_to_base} on HA depending on the remote cleaning state. */
    public void toggle() {
        if (owner == null || boundEntityId == null) return;
        // The service is chosen by the HA-reported state alone; the manual override does not
        // affect it.
        String service = remoteCleaning ? "return_to_base" : "start";
        HaConnectionManager.getConnection(owner).ifPresent(connection ->
                connection.callService("vacuum", service, boundEntityId, Map.of()));
    }

    /** Redstone path. Returns true if the power state actually changed. */
    public boolean updateRedstonePowered(boolean powered) {
        // Only records the level. The return value lets the caller react to changes alone.
        if (powered == redstonePowered) return false;
        redstonePowered = powered;
        return true;
    }

    @Override
    public void applyRemoteState(HaEntity entity) {
        // Only "cleaning", in any letter case, counts as cleaning. Every other reported state
        // counts as stopped.
        remoteCleaning = "cleaning".equalsIgnoreCase(entity.state());
        pushStateToOwner();
    }

    /** Whether the vacuum should be deploying / running. */
    private boolean effectiveCleaning() {
        // Either source keeps the rover deployed; both must be off for it to return home.
        return remoteCleaning || manualRunning;
    }

    public void setManualRunning(boolean running) {
        manualRunning = running;
        setChanged();
        pushStateToOwner();
    }

    public void setItemPickupEnabled(boolean enabled) {
        itemPickupEnabled = enabled;
        setChanged();
        pushStateToOwner();
    }

    /** Opens the vacuum screen for the given player. */
    public void openVacuumScreen(ServerPlayer player) {
        if (owner == null || boundEntityId == null) return;
        PacketDistributor.sendToPlayer(player, new OpenHaVacuumScreenPacket(worldPosition,
                boundEntityId, remoteCleaning, manualRunning, itemPickupEnabled, storedItemCount()));
    }

    /** Push the effective vacuum status to the owner, if online. */
    private void pushStateToOwner() {
        if (level == null || level.isClientSide || owner == null) return;
        var server = level.getServer();
        if (server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) return;
        PacketDistributor.sendToPlayer(player,
                new HaVacuumStatePacket(worldPosition, remoteCleaning, manualRunning,
                        itemPickupEnabled, storedItemCount()));
    }

    /** Returns the total count of all items in storage. */
    private int storedItemCount() {
        int total = 0;
        for (ItemStack stack : storedItems) {
            total += stack.getCount();
        }
        return total;
    }

    /** Returns the stored items list. */
    public NonNullList<ItemStack> getStoredItems() {
        return storedItems;
    }

    /** Per-tick: spawn/steer the roaming display while cleaning; drive it home and park it otherwise. */
    public static void tick(Level level, BlockPos pos, BlockState state, HaVacuumDockBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (be.boundEntityId == null) return;

        // An id whose entity is gone or dead is dropped, so a new display gets spawned.
        Entity roaming = be.roamingEntityUuid == null ? null : serverLevel.getEntity(be.roamingEntityUuid);
        if (roaming != null && !roaming.isAlive()) {
            roaming = null;
            be.roamingEntityUuid = null;
        }
        Entity parked = be.parkedEntityUuid == null ? null : serverLevel.getEntity(be.parkedEntityUuid);
        if (parked != null && !parked.isAlive()) {
            parked = null;
            be.parkedEntityUuid = null;
        }

        // Mode and route are not persisted. After a reload a surviving rover is found with mode
        // IDLE, and the branches below replan coverage, or the route home, from its current cell.
        if (roaming == null) be.mode = Mode.IDLE;

        Direction facing = state.hasProperty(HaVacuumDockBlock.FACING)
                ? state.getValue(HaVacuumDockBlock.FACING)
                : Direction.NORTH;
        double groundY = pos.getY();
        double dockY = pos.getY() + RAMP_HEIGHT;
        // The docked spot sits 0.1875 toward the open side. Facing north gives z = pos.z + 0.3125.
        double dockCenterX = pos.getX() + 0.5 + facing.getStepX() * DOCK_OPEN_SIDE_OFFSET;
        double dockCenterZ = pos.getZ() + 0.5 + facing.getStepZ() * DOCK_OPEN_SIDE_OFFSET;
        // Model yaw is 180 degrees from facing.toYRot(): NORTH is 0 here and 180 there. The
        // spawned display uses this yaw, while the roaming heading starts from toYRot.
        float dockYaw = facingToModelYaw(facing);

            if (be.effectiveCleaning()) {
                // The parked display is replaced by the roaming one.
                if (parked != null) {
                    parked.discard();
                    be.parkedEntityUuid = null;
                }
                if (roaming == null) {
                    // Stray displays at the dock are cleared before spawning, so two displays
                    // never overlap there.
                    be.discardOrphanedDisplaysAtDock(serverLevel, dockCenterX, dockY, dockCenterZ);
                    roaming = be.spawnDisplayEntity(serverLevel, dockCenterX, dockY, dockCenterZ, dockYaw);
                    if (roaming == null) return; // retried on the next tick.
                    be.roamingEntityUuid = roaming.getUUID();
                    be.currentHeading = facing.toYRot();
                    // Each deployment starts from the cell in front of the dock, sweeping along a
                    // randomly chosen axis.
                    be.coverageAlongX = serverLevel.getRandom().nextBoolean();
                    be.startCoverage(serverLevel, pos, new VacuumRoute.Cell(pos.relative(facing).getX(),
                            pos.relative(facing).getZ()));
                } else if (be.mode != Mode.COVERAGE) {
                    be.startCoverage(serverLevel, pos, be.cellOf(roaming));
                }
            be.drive(serverLevel, pos, facing, roaming, dockCenterX, dockCenterZ, groundY, dockY);
            if (be.itemPickupEnabled) {
                be.pickUpNearbyItems(serverLevel, roaming);
            }
            return;
        }

        if (roaming != null) {
            // A rover that is not yet homing plans its way back once. If no path exists, it is
            // parked at the dock immediately.
            if (be.mode != Mode.HOME && !be.planHome(serverLevel, pos, facing, roaming)) {
                be.parkRoaming(serverLevel, pos, roaming, dockCenterX, dockY, dockCenterZ, dockYaw);
                return;
            }
            if (be.drive(serverLevel, pos, facing, roaming, dockCenterX, dockCenterZ, groundY, dockY)) {
                be.parkRoaming(serverLevel, pos, roaming, dockCenterX, dockY, dockCenterZ, dockYaw);
            }
            return;
        }

        // Not cleaning and not roaming: ensure a parked (static) display exists at the dock.
        if (parked != null) {
            // The parked display is repositioned only when it has drifted, not on every tick.
            if (!isAtCenter(parked, dockCenterX, dockY, dockCenterZ, dockYaw)) {
                placeByCenter(parked, dockCenterX, dockY, dockCenterZ, dockYaw);
            }
        } else {
            be.discardOrphanedDisplaysAtDock(serverLevel, dockCenterX, dockY, dockCenterZ);
            Entity newParked = be.spawnDisplayEntity(serverLevel, dockCenterX, dockY, dockCenterZ, dockYaw);
            if (newParked != null) be.parkedEntityUuid = newParked.getUUID();
        }
    }

    /** Replaces the returned rover with a parked display and empties its bin at the dock. */
    private void parkRoaming(ServerLevel level, BlockPos pos, Entity roaming,
                             double dockX, double dockY, double dockZ, float dockYaw) {
        roaming.discard();
        roamingEntityUuid = null;
        mode = Mode.IDLE;
        route = List.of();
        docking = false;
        emptyBinAtDock(level, pos);
        discardOrphanedDisplaysAtDock(level, dockX, dockY, dockZ);
        Entity newParked = spawnDisplayEntity(level, dockX, dockY, dockZ, dockYaw);
        if (newParked != null) parkedEntityUuid = newParked.getUUID();
    }

    private void pickUpNearbyItems(ServerLevel level, Entity roaming) {
        // Searches a cube 1.5 blocks wide around the rover's centre at its feet height, so items
        // up to 0.75 above or below are taken.
        AABB searchBox = AABB.ofSize(new Vec3(centerX(roaming), roaming.getY(), centerZ(roaming)),
                PICKUP_RADIUS * 2, PICKUP_RADIUS * 2, PICKUP_RADIUS * 2);
        List<ItemEntity> nearbyItems = level.getEntitiesOfClass(ItemEntity.class, searchBox, Entity::isAlive);
        int before = storedItemCount();
        for (ItemEntity itemEntity : nearbyItems) {
            // A full bin returns the stack unchanged, so the item stays on the ground as it was. A
            // partial fit leaves the rest on the ground.
            ItemStack toStore = insertIntoBin(itemEntity.getItem());
            if (toStore.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(toStore);
            }
        }
        // The owner's screen shows the bin count, so a change is pushed.
        if (storedItemCount() != before) pushStateToOwner();
    }

    private ItemStack insertIntoBin(ItemStack stack) {
        // Works on a copy; the caller writes the remainder back to the item entity. The whole
        // remainder goes into the first empty slot, and setChanged runs even when nothing fit.
        ItemStack remaining = stack.copy();
        // Try to merge with existing stacks.
        for (int i = 0; i < storedItems.size() && !remaining.isEmpty(); i++) {
            ItemStack existing = storedItems.get(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remaining)) {
                int space = existing.getMaxStackSize() - existing.getCount();
                if (space > 0) {
                    int transfer = Math.min(space, remaining.getCount());
                    existing.grow(transfer);
                    remaining.shrink(transfer);
                }
            }
        }
        // Place remaining in empty slots.
        for (int i = 0; i < storedItems.size() && !remaining.isEmpty(); i++) {
            if (storedItems.get(i).isEmpty()) {
                storedItems.set(i, remaining);
                remaining = ItemStack.EMPTY;
            }
        }
        setChanged();
        return remaining;
    }

    private void emptyBinAtDock(ServerLevel level, BlockPos pos) {
        boolean anyDropped = false;
        for (int i = 0; i < storedItems.size(); i++) {
            ItemStack stored = storedItems.get(i);
            if (!stored.isEmpty()) {
                anyDropped = true;
                ItemEntity dropped = new ItemEntity(level,
                        pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, stored);
                dropped.setDeltaMovement(0.0, 0.15, 0.0);
                level.addFreshEntity(dropped);
                storedItems.set(i, ItemStack.EMPTY);
            }
        }
        // Owner status is pushed only when something was dropped, since the count shown changes
        // only then.
        if (anyDropped) {
            setChanged();
            pushStateToOwner();
        }
    }

    /** Discards block displays centred at the dock that are neither the roaming nor the parked one. */
    private void discardOrphanedDisplaysAtDock(ServerLevel level, double x, double y, double z) {
        // The box is wide because an entity's position is its rotated corner, up to about 0.7
        // blocks from its centre. The filter then keeps displays whose centre lies within 0.4 of
        // the dock centre, whatever block they show.
        AABB area = new AABB(x - 1.2, y - 0.4, z - 1.2, x + 1.2, y + 0.4, z + 1.2);
        List<Entity> orphaned = level.getEntitiesOfClass(Entity.class, area, entity ->
                entity.getType() == EntityType.BLOCK_DISPLAY
                        && Math.abs(centerX(entity) - x) < 0.4
                        && Math.abs(centerZ(entity) - z) < 0.4
                        && !entity.getUUID().equals(roamingEntityUuid)
                        && !entity.getUUID().equals(parkedEntityUuid));
        for (Entity entity : orphaned) entity.discard();
    }

    /** Model yaw for the dock's facing direction. */
    private static float facingToModelYaw(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Spawns a {@link EntityType#BLOCK_DISPLAY} showing the vacuum block, centred on
     * {@code (x, z)} at height {@code y}; null if the entity can't be created or
     * {@link ServerLevel#addFreshEntity} rejects it.
     */
    @Nullable
    private Entity spawnDisplayEntity(ServerLevel level, double x, double y, double z, float modelYaw) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:block_display");
        tag.put("block_state", NbtUtils.writeBlockState(ROAMING_VISUAL_STATE));
        // The entity position is the display's rotated corner; offset it so the cube is centred on (x, z).
        double entityX = x - rotatedCenterOffsetX(modelYaw);
        double entityZ = z - rotatedCenterOffsetZ(modelYaw);
        tag.put("Pos", posList(entityX, y, entityZ));
        tag.put("Motion", posList(0, 0, 0));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(modelYaw));
        rotation.add(FloatTag.valueOf(0f));
        tag.put("Rotation", rotation);

        Optional<Entity> created = EntityType.create(tag, level);
        if (created.isEmpty()) return null;
        Entity display = created.get();
        display.setPos(entityX, y, entityZ);
        display.setYRot(modelYaw);
        display.setYHeadRot(modelYaw);
        return level.addFreshEntity(display) ? display : null;
    }

    private static ListTag posList(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    /** The floor cell a roaming display currently sits on. */
    private VacuumRoute.Cell cellOf(Entity entity) {
        // Takes the floor of the centre: a centre at 3.5 is cell 3, and one at -0.2 is cell -1.
        return new VacuumRoute.Cell((int) Math.floor(centerX(entity)),
                (int) Math.floor(centerZ(entity)));
    }

    private VacuumRoute.Cell dockCell() {
        return new VacuumRoute.Cell(worldPosition.getX(), worldPosition.getZ());
    }

    /**
     * Whether the cell at the dock's own Y is loaded, free of fluid and tall obstacles,
     * and stands on a sturdy floor.
     */
    private boolean walkable(ServerLevel level, int x, int z) {
        BlockPos cell = new BlockPos(x, worldPosition.getY(), z);
        if (!level.isLoaded(cell)) return false;
        BlockState state = level.getBlockState(cell);
        if (!state.getFluidState().isEmpty()) return false;

        // Thin floor covers (up to 1/16 block high) don't block the vacuum.
        if (!state.isAir() && !state.canBeReplaced()) {
            VoxelShape model = state.getShape(level, cell);
            VoxelShape collision = model.isEmpty() ? state.getCollisionShape(level, cell) : model;
            // 0.062501 is 1/16 plus a small tolerance, so a shape exactly 1/16 high passes and
            // anything taller blocks. The model shape is preferred; the collision shape is used
            // only when the model shape is empty.
            if (!collision.isEmpty() && collision.max(Direction.Axis.Y) > 0.062501) {
                return false;
            }
        }
        BlockPos below = cell.below();
        // The block below must have a sturdy top face, so the rover never drives over air.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    private void startCoverage(ServerLevel level, BlockPos pos, VacuumRoute.Cell start) {
        route = VacuumRoute.coverage((x, z) -> walkable(level, x, z), start, dockCell(),
                roamRadiusCells(), coverageAlongX);
        routeIndex = 0;
        mode = Mode.COVERAGE;
        docking = false;
    }

    /**
     * Plans a route back to the cell in front of the dock.
     *
     * @return false if no path to the front cell was found.
     */
    private boolean planHome(ServerLevel level, BlockPos pos, Direction facing, Entity display) {
        BlockPos frontCellPos = pos.relative(facing);
        VacuumRoute.Cell frontCell = new VacuumRoute.Cell(frontCellPos.getX(),
                frontCellPos.getZ());
        VacuumRoute.Cell from = cellOf(display);
        // A rover already on the front cell gets an empty route and docks directly. A null result
        // from path means no route was found.
        List<VacuumRoute.Cell> homePath = from.equals(frontCell)
                ? new ArrayList<>()
                : VacuumRoute.path((x, z) -> walkable(level, x, z) || (x == from.x() && z == from.z()),
                from, frontCell, dockCell(), roamRadiusCells() + 2);
        if (homePath == null) return false;

        route = homePath;
        routeIndex = 0;
        mode = Mode.HOME;
        docking = homePath.isEmpty();
        return true;
    }

    /**
     * Advances the rover along its route by one tick. Returns true when the homing rover has
     * reached the dock, or when a blocked route home cannot be replanned.
     */
    private boolean drive(ServerLevel level, BlockPos pos, Direction facing, Entity display,
                          double dockCenterX, double dockCenterZ, double groundY, double aboveDockY) {
        double currentX = centerX(display);
        double currentZ = centerZ(display);
        double distanceToDock = Math.hypot(currentX - dockCenterX, currentZ - dockCenterZ);
        // Ramp progress is 0 beyond 0.45 blocks from the dock centre and 1 within 0.25. At 0.35 it
        // is 0.5, so y is groundY + 0.0625, halfway up the 0.125 ramp.
        double rampProgress = Mth.clamp((RAMP_START_DISTANCE - distanceToDock) / RAMP_CLIMB_DISTANCE,
                0.0, 1.0);
        double y = groundY + (aboveDockY - groundY) * rampProgress;
        if (docking) {
            // Docking ends within 0.05 of the dock centre. Only a homing rover reports arrival,
            // and the caller then parks it.
            if (distanceToDock < 0.05) return mode == Mode.HOME;
            stepToward(display, dockCenterX, y, dockCenterZ);
            return false;
        }

        if (route.isEmpty() || routeIndex >= route.size()) {
            if (mode == Mode.HOME) {
                docking = true;
            } else {
                // With no coverage route, the rover spins in place 2 degrees per tick until a
                // route is planned.
                currentHeading = wrapDegrees(currentHeading + 2.0F);
                placeByCenter(display, currentX, y, currentZ, currentHeading);
            }
            return false;
        }

        VacuumRoute.Cell nextCell = route.get(routeIndex);
        if (!walkable(level, nextCell.x(), nextCell.z())) {
            // Next cell became blocked: replan from the current cell.
            if (mode == Mode.HOME) {
                // There is no path home from the blocked spot. Returning true makes the caller
                // park the rover at the dock without driving there.
                if (!planHome(level, pos, facing, display)) return true;
            } else {
                startCoverage(level, pos, cellOf(display));
            }
            return false;
        }

        double nextX = nextCell.x() + 0.5;
        double nextZ = nextCell.z() + 0.5;
        if (Math.hypot(currentX - nextX, currentZ - nextZ) < WAYPOINT_EPSILON) {
            routeIndex++;
            if (routeIndex >= route.size()) {
                if (mode == Mode.HOME) {
                    docking = true;
                } else {
                    // A finished sweep flips the sweep axis and plans a new pass from where the
                    // rover stands, so cleaning continues until it is stopped.
                    coverageAlongX = !coverageAlongX;
                    startCoverage(level, pos, cellOf(display));
                }
            }
            return false;
        }
        stepToward(display, nextX, y, nextZ);
        return false;
    }

    /** The rotated BlockDisplay's display-local centre is fixed at local (0.5, 0.5). */
    private static double rotatedCenterOffsetX(float modelYaw) {
        double radians = Math.toRadians(modelYaw);
        // Offset from the display's corner to the centre of its unit cube once turned by the yaw.
        // Yaw 0 gives (0.5, 0.5), 90 gives (-0.5, 0.5), 180 gives (-0.5, -0.5) and 270 gives (0.5,
        // -0.5). centerX/centerZ add this offset and placeByCenter subtracts it, so the two must
        // stay exact inverses.
        return 0.5 * (Math.cos(radians) - Math.sin(radians));
    }
    private static double rotatedCenterOffsetZ(float modelYaw) {
        double radians = Math.toRadians(modelYaw);
        return 0.5 * (Math.sin(radians) + Math.cos(radians));
    }
    private static double centerX(Entity display) {
        return display.getX() + rotatedCenterOffsetX(display.getYRot());
    }
    private static double centerZ(Entity display) {
        return display.getZ() + rotatedCenterOffsetZ(display.getYRot());
    }

    /** Sets the position whose rotated display cube is centred on ({@code centerX}, {@code centerZ}). */
    private static void placeByCenter(Entity display, double centerX, double y, double centerZ,
                                      float heading) {
        display.setPos(centerX - rotatedCenterOffsetX(heading), y,
                centerZ - rotatedCenterOffsetZ(heading));
        display.setYRot(heading);
        display.setYHeadRot(heading);
    }
    private static boolean isAtCenter(Entity display, double centerX, double y, double centerZ,
                                      float modelYaw) {
        return Math.abs(centerX(display) - centerX) < 0.001
                && Math.abs(centerZ(display) - centerZ) < 0.001
                && Math.abs(display.getY() - y) < 0.001
                && Math.abs(Mth.wrapDegrees(display.getYRot() - modelYaw)) < 0.01;
    }

    /**
     * Turns toward the target by at most {@link #MAX_TURN_DEGREES_PER_TICK} and moves forward
     * only once aligned.
     */
    private void stepToward(Entity display, double centerX, double y, double centerZ) {
        double currentX = centerX(display);
        double currentZ = centerZ(display);
        double dx = centerX - currentX;
        double dz = centerZ - currentZ;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // Target and position coincide, so atan2 would give no useful heading. Only the height is
        // updated and the heading is kept.
        if (horizontalDistance < 0.0001) {
            placeByCenter(display, currentX, y, currentZ, currentHeading);
            return;
        }

        // Heading uses Minecraft yaw: moving toward +Z gives 0 and moving toward +X gives -90. The
        // deltas below invert this, so the rover always moves along its heading.
        float targetHeading = (float) Math.toDegrees(Math.atan2(-dx, dz));
        currentHeading = approachAngle(currentHeading, targetHeading, MAX_TURN_DEGREES_PER_TICK);
        boolean aligned = Math.abs(wrapDegrees(targetHeading - currentHeading)) < ALIGNED_DEGREES;
        // The rover turns in place until it is within 1 degree of the target. It never moves
        // further than the remaining distance, so it stops on the waypoint rather than past it.
        double move = aligned ? Math.min(roamSpeedPerTick(), horizontalDistance) : 0.0;
        double angle = Math.toRadians(currentHeading);
        double deltaX = -Math.sin(angle) * move;
        double deltaZ = Math.cos(angle) * move;
        placeByCenter(display, currentX + deltaX, y, currentZ + deltaZ, currentHeading);
    }

    private static float approachAngle(float current, float target, float maxDelta) {
        float delta = wrapDegrees(target - current);
        // Within maxDelta the heading snaps to the target; otherwise it steps by maxDelta the
        // short way round. From 0 toward 90 with max 6 gives 6; from -170 toward 170 gives -176.
        if (Math.abs(delta) <= maxDelta) return wrapDegrees(target);
        return wrapDegrees(current + Math.copySign(maxDelta, delta));
    }

    private static float wrapDegrees(float value) {
        // Java's % keeps the sign of the dividend, so results land in [-180, 180). For example,
        // 370 gives 10, 190 gives -170 and -190 gives 170.
        float wrapped = value % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        else if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    /** Dock block was removed: unsubscribe and discard the display entities. */
    public void onBroken() {
        unsubscribeIfBound();
        discardVisualEntities();
    }

    /** Removes the roaming and parked display entities (both if they coexist). */
    private void discardVisualEntities() {
        // Does nothing on the client side, and the UUIDs are then kept.
        if (!(level instanceof ServerLevel serverLevel)) return;
        discardIfPresent(serverLevel, roamingEntityUuid);
        discardIfPresent(serverLevel, parkedEntityUuid);
        roamingEntityUuid = null;
        parkedEntityUuid = null;
    }

    private static void discardIfPresent(ServerLevel level, @Nullable UUID uuid) {
        if (uuid == null) return;
        Entity entity = level.getEntity(uuid);
        if (entity != null) entity.discard();
    }

    private void unsubscribeIfBound() {
        if (owner == null || boundEntityId == null || level == null) return;
        HaConnectionManager.unregisterSubscriber(owner, boundEntityId,
                GlobalPos.of(level.dimension(), worldPosition));
    }

    // --- Persistence ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        if (boundEntityId != null) tag.putString("BoundEntityId", boundEntityId);
        tag.putBoolean("ManualRunning", manualRunning);
        tag.putBoolean("ItemPickupEnabled", itemPickupEnabled);
        // Save both the bin contents and the display entity ids.
        ContainerHelper.saveAllItems(tag, storedItems, registries);
        // Display UUIDs are saved so a reloaded dock can find its existing displays again.
        if (roamingEntityUuid != null) tag.putUUID("RoamingEntityUuid", roamingEntityUuid);
        if (parkedEntityUuid != null) tag.putUUID("ParkedEntityUuid", parkedEntityUuid);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        boundEntityId = tag.contains("BoundEntityId") ? tag.getString("BoundEntityId") : null;
        manualRunning = tag.getBoolean("ManualRunning");
        // An absent flag defaults to true, matching the field's initial value. remoteCleaning is
        // not saved and stays false until HA reports a state.
        itemPickupEnabled = !tag.contains("ItemPickupEnabled") || tag.getBoolean("ItemPickupEnabled");
        ContainerHelper.loadAllItems(tag, storedItems, registries);
        roamingEntityUuid = tag.hasUUID("RoamingEntityUuid") ? tag.getUUID("RoamingEntityUuid") : null;
        parkedEntityUuid = tag.hasUUID("ParkedEntityUuid") ? tag.getUUID("ParkedEntityUuid") : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The update tag carries the full saved data, including owner and bin contents, to
        // clients.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
