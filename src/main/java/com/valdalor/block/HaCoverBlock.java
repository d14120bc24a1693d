/*
 * Cover block whose outline follows OPEN and facing: a full panel across the back when closed, and
 * only its top strip when open. On the server, the owner's plain click calls toggle on the block
 * entity. An unbound block or a sneaking click instead sends the COVER bind screen, preset with
 * the current id and options. Redstone readings that updateRedstonePowered answers with true also
 * toggle. Placement records the placer as owner, and a real removal calls onBroken.
 */
package com.valdalor.block;

import com.valdalor.block.entity.HaCoverBlockEntity;
import com.valdalor.network.packet.OpenBindScreenPacket;
import com.valdalor.protocol.BindKind;
import com.mojang.serialization.MapCodec;

import java.util.Map;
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
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cover — a roller blind bound to a Home Assistant cover. OPEN follows the cover: closed, the blind
 * hangs down over the back of the block; open, it is rolled up at the top. Using it or changing
 * its redstone signal toggles the cover.
 */
public class HaCoverBlock extends BaseEntityBlock {
    public static final MapCodec<HaCoverBlock> CODEC = simpleCodec(HaCoverBlock::new);

    /** For NORTH the blind hangs at the south side, away from the player who placed it. */
    private static final Map<Direction, VoxelShape> CLOSED_SHAPES = HaShapes.horizontal(HaShapes.box(0, 0, 13, 16, 16, 16));
    /**
     * Both shapes span the back 3 pixels (z 13 to 16 for NORTH). The open one keeps only the top 3
     * pixels (y 13 to 16), so a rolled-up blind leaves almost the whole space free.
     */
    private static final Map<Direction, VoxelShape> OPEN_SHAPES = HaShapes.horizontal(HaShapes.box(0, 13, 13, 16, 16, 16));

    public HaCoverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts closed; OPEN stays false until a new state is set with it changed.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.OPEN, false));
    }

    @Override
    protected MapCodec<HaCoverBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setValue and getValue on them would throw.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // For example, facing EAST with OPEN true picks the EAST entry of OPEN_SHAPES, a thin
        // strip at the top of the back.
        return state.getValue(BlockStateProperties.OPEN) ? OPEN_SHAPES.get(facing) : CLOSED_SHAPES.get(facing);
    }

    /** Faces the placer: a player looking north gets a cover facing south. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // There is no canSurvive override here, so unlike the wall switch the cover needs no
        // supporting block and placement is never refused.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaCoverBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; the toggle and the packets happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaCoverBlockEntity cover)) return InteractionResult.PASS;
        // Non-owners get the refusal in the action bar, and the click is consumed so nothing
        // toggles.
        if (!cover.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // The sneak check comes first, so even a bound cover can be rebound; Optional.ofNullable
        // turns a missing id into an empty preset.
        if (cover.getBoundEntityId() == null || player.isShiftKeyDown()) {
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.COVER,
                        Optional.ofNullable(cover.getBoundEntityId()), cover.currentOptions()));
            }
        } else {
            // Bound and not sneaking: the block entity toggles the cover, and this method leaves
            // OPEN untouched.
            cover.toggle();
        }
        return InteractionResult.CONSUME;
    }

    /** Each change of the redstone signal, rising or falling, toggles the cover. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // neighborChanged runs on any neighbour update, not only on power changes, so the reading
        // is passed on rather than acted on directly.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // hasNeighborSignal is true when any side receives power, and only a true answer from the
        // block entity toggles. This path has no owner or binding check.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HaCoverBlockEntity cover
                && cover.updateRedstonePowered(level.hasNeighborSignal(pos))) {
            cover.toggle();
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaCoverBlockEntity cover) {
            // Placement stores the owner only on the server and only when there is a placer.
            cover.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // OPEN changes set this block's own state and pass through here too; only a real removal
        // drops the subscription.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaCoverBlockEntity cover) {
            // Runs before super.onRemove, which removes the block entity this lookup depends on.
            cover.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
