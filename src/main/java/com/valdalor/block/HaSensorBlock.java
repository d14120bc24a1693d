package com.valdalor.block;

import com.valdalor.block.entity.HaSensorBlockEntity;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.protocol.BindKind;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sensor — a plate on the floor that turns a Home Assistant sensor into a redstone signal. The
 * block entity sets POWER (0-15) from the sensor's value within its range, or 15/0 for on/off.
 * Like a lever, it powers every side weakly and the block it stands on strongly.
 */
public class HaSensorBlock extends BaseEntityBlock {
    public static final MapCodec<HaSensorBlock> CODEC = simpleCodec(HaSensorBlock::new);

    private static final VoxelShape SHAPE = HaShapes.box(0, 0, 0, 16, 6, 16);

    public HaSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.POWER, 0));
    }

    /** The block the sensor stands on, which it powers strongly: always the one below. */
    public static BlockPos attachmentPos(BlockState state, BlockPos pos) {
        return pos.below();
    }

    @Override
    protected MapCodec<HaSensorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The readout faces the placer. Without a sturdy floor, placement is refused. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = attachmentPos(state, pos);
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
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
        return state.getValue(BlockStateProperties.POWER);
    }

    /**
     * Strong power goes only into the block below. {@code direction} points from the block asking
     * toward this one, so the block below asks with UP.
     */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == Direction.UP ? state.getValue(BlockStateProperties.POWER) : 0;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaSensorBlockEntity(pos, state);
    }

    /**
     * Every click opens the bind screen, preset to the bound entity and its range, so the owner
     * can rebind it or change the range; the signal itself shows the reading.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaSensorBlockEntity sensor)) return InteractionResult.PASS;
        if (!sensor.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.SENSOR,
                    Optional.ofNullable(sensor.getBoundEntityId()), sensor.currentOptions()));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaSensorBlockEntity sensor) {
            sensor.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // POWER changes set this block's own state and pass through here too; only a real removal
        // drops the subscription.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof HaSensorBlockEntity sensor) {
                sensor.onBroken();
            }
            // Redstone beside the block below loses the strong power it was getting.
            if (state.getValue(BlockStateProperties.POWER) > 0) {
                level.updateNeighborsAt(attachmentPos(state, pos), this);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
