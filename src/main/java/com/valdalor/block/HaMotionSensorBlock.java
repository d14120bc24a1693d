package com.valdalor.block;

import com.valdalor.block.entity.HaMotionSensorBlockEntity;
import com.valdalor.network.packet.OpenHaMotionSensorScreenPacket;
import com.valdalor.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.Map;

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
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Motion sensor — on a stand (FLOOR), on a wall or under a ceiling. The block entity watches for
 * players in range and sets POWERED; like a lever, it then powers every side weakly and the block
 * it is attached to strongly. Using it opens the range and hold-time screen.
 */
public class HaMotionSensorBlock extends BaseEntityBlock {
    public static final MapCodec<HaMotionSensorBlock> CODEC = simpleCodec(HaMotionSensorBlock::new);

    private static final VoxelShape FLOOR_SHAPE = HaShapes.box(5, 0, 5, 11, 8, 11);
    private static final VoxelShape CEILING_SHAPE = HaShapes.box(5, 8, 5, 11, 16, 11);
    /** For NORTH the sensor sits against the wall to the south. */
    private static final Map<Direction, VoxelShape> WALL_SHAPES = HaShapes.horizontal(HaShapes.box(5, 4, 12, 11, 12, 16));

    public HaMotionSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.POWERED, false));
    }

    /** The block the sensor is attached to: below a stand, behind a wall sensor, above a ceiling one. */
    public static BlockPos attachmentPos(BlockState state, BlockPos pos) {
        return pos.relative(attachDirection(state).getOpposite());
    }

    /** The direction from the supporting block toward the sensor. */
    private static Direction attachDirection(BlockState state) {
        return switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        };
    }

    @Override
    protected MapCodec<HaMotionSensorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> FLOOR_SHAPE;
            case CEILING -> CEILING_SHAPE;
            case WALL -> WALL_SHAPES.get(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        };
    }

    /**
     * A top click gives a stand and a bottom click a ceiling sensor, both facing the placer. A side
     * click hangs it on the clicked block, facing away from it. Without support, placement is
     * refused.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        AttachFace face = clicked == Direction.UP ? AttachFace.FLOOR
                : clicked == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
        Direction facing = face == AttachFace.WALL ? clicked : context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, face)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos support = attachmentPos(state, pos);
        return level.getBlockState(support).isFaceSturdy(level, support, attachDirection(state));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the supporting block can make the sensor fall off.
        if (direction == attachDirection(state).getOpposite() && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
    }

    /**
     * Strong power goes only into the supporting block. {@code direction} points from the block
     * asking toward this one, which for the support is the attach direction.
     */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == attachDirection(state) ? getSignal(state, level, pos, direction) : 0;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaMotionSensorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Detection runs only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.HA_MOTION_SENSOR.get(), HaMotionSensorBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaMotionSensorBlockEntity sensor)) return InteractionResult.PASS;
        if (!sensor.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer,
                    new OpenHaMotionSensorScreenPacket(pos, sensor.getRange(), sensor.getHoldTicks()));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaMotionSensorBlockEntity sensor) {
            sensor.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block entity keeps no subscription, so there is nothing to tear down. A sensor that
        // was powering its support must let redstone beside that block know it is gone.
        if (!level.isClientSide && !state.is(newState.getBlock()) && state.getValue(BlockStateProperties.POWERED)) {
            level.updateNeighborsAt(attachmentPos(state, pos), this);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
