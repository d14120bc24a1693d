/*
 * Wall switch block. Placement chooses a facing from the clicked face and keeps the switch only
 * while the block behind it has a sturdy face toward it; updateShape turns it to air once that
 * wall is gone. On the server, the owner's click sends the LIGHT bind screen when unbound or
 * sneaking. Otherwise it toggles a non-dimmable light, or has the block entity open the dimmer for
 * a dimmable one. Redstone readings answered true by updateRedstonePowered toggle the light, and
 * placement and removal record the owner and call onBroken.
 */
package com.valdalor.block;

import com.valdalor.block.entity.HaLightSwitchBlockEntity;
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
 * Light switch — a plate on a wall, bound to a Home Assistant light or switch. LIT mirrors the
 * light. Using it toggles the light (or opens the dimmer for a dimmable one); redstone toggles it
 * on every change of the signal.
 */
public class HaLightSwitchBlock extends BaseEntityBlock {
    public static final MapCodec<HaLightSwitchBlock> CODEC = simpleCodec(HaLightSwitchBlock::new);

    /** For NORTH the plate lies against the wall to the south. */
    private static final Map<Direction, VoxelShape> SHAPES = HaShapes.horizontal(HaShapes.box(5, 4, 14, 11, 12, 16));

    public HaLightSwitchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The light starts off; LIT stays false until a new state is set with it changed.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected MapCodec<HaLightSwitchBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setValue and getValue on them would throw.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the facing picks the shape, so LIT does not change the outline.
        return SHAPES.get(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
    }

    /**
     * A side click hangs the switch on the clicked block. A top or bottom click hangs it on the
     * wall the placer looks at, facing them. Without a sturdy wall there, placement is refused.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        // Clicking the east face of a wall block gives facing EAST, with the clicked block as the
        // wall. Clicking the top of a floor block while looking north gives SOUTH, so the wall
        // must be the block to the north of the new switch.
        Direction facing = clicked.getAxis().isHorizontal() ? clicked : context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        // A null state makes the placement fail, so no switch is placed where the checked wall is
        // not sturdy.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // The wall sits one step against the facing: facing NORTH puts the wall to the south of
        // the switch.
        BlockPos wallPos = pos.relative(facing.getOpposite());
        // The wall's face pointing along the facing, toward the switch, must be sturdy; for NORTH
        // that is the south block's north face.
        return level.getBlockState(wallPos).isFaceSturdy(level, wallPos, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the wall behind holds the switch up.
        if (direction == state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite() && !canSurvive(state, level, pos)) {
            // Turning to air removes the switch, and onRemove then sees a different block and
            // calls onBroken.
            return Blocks.AIR.defaultBlockState();
        }
        // Updates from every other side fall through to the vanilla behaviour unchanged.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock would return INVISIBLE, so this keeps the plate model drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The methods below go through this block entity for the owner, the binding, dimmability
        // and the toggle.
        return new HaLightSwitchBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; all the decisions are made on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaLightSwitchBlockEntity light)) return InteractionResult.PASS;
        // Non-owners get the refusal in the action bar, and the click is consumed without
        // toggling.
        if (!light.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // Unbound, or sneaking to rebind: the bind screen, preset to the current light.
        if (light.getBoundEntityId() == null || player.isShiftKeyDown()) {
            // A non-ServerPlayer cannot receive the packet, so in that case nothing opens.
            if (player instanceof ServerPlayer serverPlayer) {
                PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.LIGHT,
                        Optional.ofNullable(light.getBoundEntityId()), light.currentOptions()));
            }
        } else if (!light.isDimmable()) {
            // With a bound light that is not dimmable, a plain click toggles it straight away.
            light.toggle();
        } else if (player instanceof ServerPlayer serverPlayer) {
            // A dimmable light opens the dimmer for this player instead of toggling. Because the
            // sneak branch is checked first, sneaking on a dimmable light still reaches the bind
            // screen.
            light.openDimmerScreen(serverPlayer);
        }
        return InteractionResult.CONSUME;
    }

    /** Each change of the redstone signal, rising or falling, toggles the light. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // Any neighbour update runs this, so the power reading goes through updateRedstonePowered
        // before anything happens.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HaLightSwitchBlockEntity light
                && light.updateRedstonePowered(level.hasNeighborSignal(pos))) {
            // The redstone path has no isDimmable or owner check, so a dimmable light is toggled
            // here too, not dimmed.
            light.toggle();
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaLightSwitchBlockEntity light) {
            // Only the server stores the owner, and only when there is a placer.
            light.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // LIT changes set this block's own state and pass through here too; only a real removal
        // drops the subscription.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaLightSwitchBlockEntity light) {
            // Runs before super.onRemove, which removes the block entity this lookup depends on.
            light.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
