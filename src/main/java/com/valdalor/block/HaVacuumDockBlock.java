package com.valdalor.block;

import com.valdalor.block.entity.HaVacuumDockBlockEntity;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.protocol.BindKind;
import com.valdalor.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Vacuum dock — the base of a Home Assistant robot vacuum. The block entity shows the robot parked
 * here or roaming the floor around it, and keeps what it picked up in a bin that drops when the
 * dock is broken. Using a bound dock opens the vacuum screen; each change of its redstone signal
 * starts the robot or sends it home.
 */
public class HaVacuumDockBlock extends BaseEntityBlock {
    public static final MapCodec<HaVacuumDockBlock> CODEC = simpleCodec(HaVacuumDockBlock::new);

    /**
     * The open side the robot leaves through, toward the placer. The static init must not touch
     * HaVacuumDockBlockEntity: its own static init reads the robot block, which registers after
     * this one.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** For NORTH: a 2-pixel ramp plate, the robot's height when docked, and the tower at the south. */
    private static final Map<Direction, VoxelShape> SHAPES = HaShapes.horizontal(Shapes.or(
            HaShapes.box(1, 0, 1, 15, 2, 15),
            HaShapes.box(2, 2, 11, 14, 10, 15)));

    public HaVacuumDockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<HaVacuumDockBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /** The open side faces the placer. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaVacuumDockBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The robot is a server-side display entity steered from here.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.HA_VACUUM_DOCK.get(), HaVacuumDockBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaVacuumDockBlockEntity dock)) return InteractionResult.PASS;
        if (!dock.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (dock.getBoundEntityId() == null || player.isShiftKeyDown()) {
                PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.VACUUM,
                        Optional.ofNullable(dock.getBoundEntityId()), dock.currentOptions()));
            } else {
                dock.openVacuumScreen(serverPlayer);
            }
        }
        return InteractionResult.CONSUME;
    }

    /** Each change of the redstone signal, rising or falling, starts the robot or sends it home. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HaVacuumDockBlockEntity dock
                && dock.updateRedstonePowered(level.hasNeighborSignal(pos))) {
            dock.toggle();
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaVacuumDockBlockEntity dock) {
            dock.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The bin's items drop where the dock stood; then the robot displays go and the
        // subscription is dropped. Must run before super, which removes the block entity.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaVacuumDockBlockEntity dock) {
            Containers.dropContents(level, pos, dock.getStoredItems());
            dock.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
