/*
 * Home Camera block: it chooses its facing and whether it needs a stand when placed, and keeps
 * that stand flag current as neighbours change. It builds its collision from a head cube plus,
 * when standing, a pole and base for that facing. When its owner uses it, it sends that player a
 * packet to open the settings screen. On placement it records the placer as owner and the initial
 * aim in the block entity, and on real removal it tells that owner's Home Assistant connection the
 * camera is gone.
 */
package com.valdalor.block;

import com.valdalor.ValdaLorMod;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.OpenHaCameraScreenPacket;
import com.mojang.serialization.MapCodec;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Home Camera — a block shaped like a small security camera.
 *
 * The owner configures it through a screen opened by using the block; its state
 * lives in {@link HaCameraBlockEntity}. When the block is broken, Home Assistant
 * is told the camera was removed.
 */
public class HaCameraBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the Properties constructor and handed back by codec().
     */
    public static final MapCodec<HaCameraBlock> CODEC = simpleCodec(HaCameraBlock::new);

    /** The direction the camera looks, taken from the placer's nearest looking direction. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * When set, a stand sits under the camera: horizontal cameras with no sturdy
     * wall behind them but a sturdy floor below. Recomputed in
     * {@link #updateShape}; its collision is added in {@link #getShape}.
     */
    public static final BooleanProperty HAS_STAND = BooleanProperty.create("has_stand");

    public HaCameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Defaults to facing north with no stand; getStateForPlacement replaces both values when a
        // player places the block.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HAS_STAND, false));
    }

    @Override
    protected MapCodec<HaCameraBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, because setValue on a property the state
        // definition lacks throws.
        builder.add(FACING, HAS_STAND);
    }

    // ── Collision shapes ─────────────────────────────────────────────────────
    // Stand pole and base per horizontal facing.
    private static final VoxelShape STAND_POLE_NORTH = Block.box(7, 1, 11, 9, 5, 15);
    /**
     * Sizes are in sixteenths of a block. For NORTH the base spans x 5–11, y 0–1, z 10–16 and the
     * pole rises from y 1 to 5, which sits under the head cube headCube pushes toward z 8–16.
     */
    private static final VoxelShape STAND_BASE_NORTH = Block.box(5, 0, 10, 11, 1, 16);
    private static final VoxelShape STAND_POLE_EAST = Block.box(1, 1, 7, 5, 5, 9);
    private static final VoxelShape STAND_BASE_EAST = Block.box(0, 0, 5, 6, 1, 11);
    private static final VoxelShape STAND_POLE_SOUTH = Block.box(7, 1, 1, 9, 5, 5);
    private static final VoxelShape STAND_BASE_SOUTH = Block.box(5, 0, 0, 11, 1, 6);
    private static final VoxelShape STAND_POLE_WEST = Block.box(11, 1, 7, 15, 5, 9);
    private static final VoxelShape STAND_BASE_WEST = Block.box(10, 0, 5, 16, 1, 11);

    /** The camera head's collision cube: 8×8×8, shifted back away from the direction it faces. */
    private static VoxelShape headCube(Direction facing) {
        // For NORTH the step is (0,0,-1), so the centre is (8,8,12) and the box is x 4–12, y 4–12,
        // z 8–16. For UP the centre y is 4, giving y 0–8 so it rests on the floor. For DOWN it is
        // y 8–16, hanging from the ceiling.
        double cx = 8 - facing.getStepX() * 4;
        double cy = 8 - facing.getStepY() * 4;
        double cz = 8 - facing.getStepZ() * 4;
        return Block.box(cx - 4, cy - 4, cz - 4, cx + 4, cy + 4, cz + 4);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        VoxelShape cube = headCube(facing);
        // needsStand never sets the flag for vertical cameras, so the default branch below
        // normally serves NORTH only.
        if (!state.getValue(HAS_STAND)) return cube;
        return switch (facing) {
            case EAST -> Shapes.or(cube, STAND_POLE_EAST, STAND_BASE_EAST);
            case SOUTH -> Shapes.or(cube, STAND_POLE_SOUTH, STAND_BASE_SOUTH);
            case WEST -> Shapes.or(cube, STAND_POLE_WEST, STAND_BASE_WEST);
            default -> Shapes.or(cube, STAND_POLE_NORTH, STAND_BASE_NORTH);
        };
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The camera faces the way the player is looking, and the stand check runs against the
        // position where the block will be placed.
        Direction facing = context.getNearestLookingDirection();
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(HAS_STAND, needsStand(context.getLevel(), context.getClickedPos(), facing));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the wall behind or the block below can change whether a stand is
        // needed — and only horizontal cameras can have a stand at all.
        Direction facing = state.getValue(FACING);
        // Here direction is the side of the changed neighbour. Example: a camera facing EAST with
        // a sturdy floor loses the wall on its west side, so the stand flag turns true and the
        // shape gains the east stand pieces.
        if (facing.getAxis().isHorizontal()
                && (direction == facing.getOpposite() || direction == Direction.DOWN)) {
            boolean stand = needsStand(level, pos, facing);
            // The state is only replaced when the flag actually differs, so unchanged neighbours
            // leave the state as it was.
            if (stand != state.getValue(HAS_STAND)) {
                state = state.setValue(HAS_STAND, stand);
            }
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /** Horizontal cameras with no sturdy wall behind them but a sturdy floor below get a stand. */
    private static boolean needsStand(BlockGetter level, BlockPos pos, Direction facing) {
        // Vertical cameras never get a stand, whatever is below them.
        if (!facing.getAxis().isHorizontal()) return false;
        BlockPos wallPos = pos.relative(facing.getOpposite());
        // The wall's face checked is the one pointing toward the camera, which is the facing
        // direction itself. Example: for a camera facing NORTH, this checks the north face of the
        // block to its south.
        if (level.getBlockState(wallPos).isFaceSturdy(level, wallPos, facing)) return false;
        BlockPos floorPos = pos.below();
        // A stand only appears on a floor whose top face is sturdy; with neither a wall nor a
        // floor, the camera has no stand.
        return level.getBlockState(floorPos).isFaceSturdy(level, floorPos, Direction.UP);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing is rotated. HAS_STAND is carried over unchanged until a later
        // updateShape on the back or lower side recomputes it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that maps the current facing, so it reuses rotate
        // above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaCameraBlockEntity(pos, state);
    }

    // ── Configuration ─────────────────────────────────────────────────────────

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; the ownership check and the screen packet are handled
        // on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // PASS when no camera block entity is at this position, so the use falls through to other
        // handling.
        if (!(level.getBlockEntity(pos) instanceof HaCameraBlockEntity camera)) return InteractionResult.PASS;

        // Only the owner may configure the camera.
        if (!camera.isOwnedBy(player)) {
            // The second argument shows the refusal in the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The packet carries the camera's current id, name, aim, interval and enabled flag, so
            // the screen opens already filled in.
            PacketDistributor.sendToPlayer(serverPlayer, new OpenHaCameraScreenPacket(
                    pos, camera.getCameraId(), camera.getFriendlyName(),
                    camera.getYaw(), camera.getPitch(), camera.getIntervalSeconds(),
                    camera.isEnabled()));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner and aim are only set on the server and only when a living placer exists. A
        // camera placed without one has no owner, so onRemove sends no removal notice for it.
        if (!level.isClientSide && placer != null
                && level.getBlockEntity(pos) instanceof HaCameraBlockEntity camera) {
            camera.setOwner(placer.getUUID());
            // The placer's view sets the camera's initial aim.
            camera.setInitialDirection(placer.getYRot(), placer.getXRot());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Removal is only reported for a real break: piston moves and state changes that keep this
        // same block, such as a HAS_STAND update, are skipped.
        if (!level.isClientSide && !movedByPiston && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaCameraBlockEntity camera) {
            // The owner and id are read before super.onRemove, which is where the block entity
            // goes away.
            UUID owner = camera.getOwner();
            String cameraId = camera.getCameraId();
            if (owner != null) {
                // Nothing is sent unless the owner has an open connection. A failed send is logged
                // at debug level and absorbed by returning null, so the break always completes.
                HaConnectionManager.getConnection(owner).ifPresent(connection ->
                        connection.sendCameraRemoved(cameraId).exceptionally(err -> {
                            ValdaLorMod.LOGGER.debug("valdalor/camera_removed failed for {}: {}", cameraId, err.toString());
                            return null;
                        }));
            }
        }
        // Called last so the block entity is still readable during the notification above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
