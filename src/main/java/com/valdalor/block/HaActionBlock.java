package com.valdalor.block;

import com.valdalor.block.entity.HaActionBlockEntity;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.protocol.BindKind;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Action — a big button on a pedestal, bound to one Home Assistant entity. In redstone mode a
 * rising signal (or a click) fires the entity and LIT shows the button held down while powered.
 * In presence mode the block entity drives LIT from the owner's connection instead.
 */
public class HaActionBlock extends BaseEntityBlock {
    public static final MapCodec<HaActionBlock> CODEC = simpleCodec(HaActionBlock::new);

    private static final VoxelShape BASE = HaShapes.box(2, 0, 2, 14, 3, 14);
    private static final VoxelShape RAISED = Shapes.or(BASE, HaShapes.box(4, 3, 4, 12, 6, 12));
    private static final VoxelShape PRESSED = Shapes.or(BASE, HaShapes.box(4, 3, 4, 12, 4, 12));

    public HaActionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected MapCodec<HaActionBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(BlockStateProperties.LIT) ? PRESSED : RAISED;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaActionBlockEntity(pos, state);
    }

    /**
     * A bound block in redstone mode fires on a plain click, like a button. Unbound, sneaking, or
     * in presence mode (where clicks do nothing) it opens the bind screen, preset to the current
     * entity and mode.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaActionBlockEntity action)) return InteractionResult.PASS;
        if (!action.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        if (action.getBoundEntityId() != null && !player.isShiftKeyDown() && !action.isUseOwnPresence()) {
            action.fire();
        } else if (player instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.ACTION,
                    Optional.ofNullable(action.getBoundEntityId()), action.currentOptions()));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * In redstone mode LIT follows the signal and a rising signal fires the entity. In presence
     * mode updateRedstonePowered reports no change, so redstone neither fires nor touches LIT.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof HaActionBlockEntity action)) return;
        boolean powered = level.hasNeighborSignal(pos);
        if (action.updateRedstonePowered(powered)) {
            if (state.getValue(BlockStateProperties.LIT) != powered) {
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, powered), Block.UPDATE_ALL);
            }
            if (powered) {
                action.fire();
            }
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaActionBlockEntity action) {
            action.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // LIT changes set this block's own state and pass through here too; only a real removal
        // unregisters the presence block.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaActionBlockEntity action) {
            action.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
