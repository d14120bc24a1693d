/*
 * Controller block with an upright panel on a base plate. On the server, every click first passes
 * an owner check; the owner's click sends that player the panel's bound entity ids, and then the
 * states the block entity already knows. Placement stores the placer's UUID as owner and turns
 * HORIZONTAL_FACING opposite the placer's view, and getShape uses that facing to pick the outline.
 * Only a removal that leaves a different block behind calls onBroken, and it does so before
 * vanilla removal runs.
 */
package com.valdalor.block;

import com.valdalor.block.entity.HaControllerBlockEntity;
import com.valdalor.network.packet.OpenHaControllerScreenPacket;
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
 * Controller — a small standing panel that holds a list of Home Assistant entities and controls
 * them from one screen. It faces the player who placed it.
 */
public class HaControllerBlock extends BaseEntityBlock {
    /**
     * Rebuilds the block from its Properties alone through the constructor; codec() hands back
     * this one shared instance.
     */
    public static final MapCodec<HaControllerBlock> CODEC = simpleCodec(HaControllerBlock::new);

    /** A base plate and an upright panel whose face looks north. */
    private static final Map<Direction, VoxelShape> SHAPES = HaShapes.horizontal(Shapes.or(
            HaShapes.box(2, 0, 4, 14, 2, 12),
            HaShapes.box(2, 2, 7, 14, 13, 10)));

    public HaControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only a fallback, since getStateForPlacement starts from this default and always
        // overwrites the facing.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<HaControllerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The property must be registered here, or setValue in the constructor and getValue in
        // getShape would throw for an unknown property.
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Looks the outline up by the stored facing, so the hit box turns with the panel instead
        // of always matching the NORTH shape.
        return SHAPES.get(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
    }

    /** Faces the placer: a player looking north gets a controller facing south. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection flattens the placer's view to one of the four sides, so the
        // facing is always horizontal and has a SHAPES entry to look up.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock returns INVISIBLE by default, so without this override the block model
        // would not be drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The methods below go through this block entity for the owner check, the bound ids and
        // the known states.
        return new HaControllerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success so the hand swings; all the real work runs in the
        // server-side call.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // PASS when the block entity is missing or of another type, so other interaction handling
        // can still run.
        if (!(level.getBlockEntity(pos) instanceof HaControllerBlockEntity controller)) return InteractionResult.PASS;
        if (!controller.isOwnedBy(player)) {
            // The true flag puts the refusal in the action bar, and the click is still consumed so
            // nothing else reacts to it.
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // Packets can only go to a ServerPlayer; any other Player gets nothing, but the click is
        // still consumed.
        if (player instanceof ServerPlayer serverPlayer) {
            // The screen packet goes out first, so the state packets that follow arrive at a
            // screen that already exists.
            PacketDistributor.sendToPlayer(serverPlayer, new OpenHaControllerScreenPacket(pos, controller.getBoundEntityIds()));
            // The screen shows placeholders until a state packet arrives for each entity.
            controller.sendKnownStatesTo(serverPlayer);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // With a null placer no owner is stored; client-side calls are skipped so only the server
        // copy holds the owner.
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaControllerBlockEntity controller) {
            controller.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A replacement by this same block keeps the block entity, so only a different new block
        // counts as breaking. This has to run before super.onRemove, which removes the block
        // entity and would leave the lookup empty.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaControllerBlockEntity controller) {
            controller.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
