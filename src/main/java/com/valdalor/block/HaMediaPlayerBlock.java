/*
 * Floor speaker block. Placement faces the placer and needs a sturdy top face below it, and
 * updateShape turns it to air when that support is gone. Next to the facing it defines its own
 * PLAYING property, and only the server gets a ticker, which runs HaMediaPlayerBlockEntity.tick.
 * The owner's click sends the MEDIA bind screen when unbound or sneaking, and otherwise has the
 * block entity open the media screen. Redstone readings that updateRedstonePowered answers with
 * true send the play_pause control; placement stores the owner, and a real removal calls onBroken.
 */
package com.valdalor.block;

import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Media player — a speaker standing on the floor, bound to a Home Assistant media player.
 * PLAYING follows playback; HaMediaPlayerRenderer draws the title on its front. Using a bound
 * speaker opens the transport screen; each change of its redstone signal presses play/pause.
 */
public class HaMediaPlayerBlock extends BaseEntityBlock {
    public static final MapCodec<HaMediaPlayerBlock> CODEC = simpleCodec(HaMediaPlayerBlock::new);

    /**
     * A mod-defined boolean property, not one from BlockStateProperties, so it appears in the
     * block state as "playing". It must be added in createBlockStateDefinition and is given a
     * default in the constructor.
     */
    public static final BooleanProperty PLAYING = BooleanProperty.create("playing");

    /** For NORTH the front is 4 pixels in from the north edge, where the renderer draws the title. */
    private static final Map<Direction, VoxelShape> SHAPES = HaShapes.horizontal(HaShapes.box(1, 0, 4, 15, 15, 12));

    public HaMediaPlayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The speaker starts idle, and placement replaces only the facing.
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(PLAYING, false));
    }

    @Override
    protected MapCodec<HaMediaPlayerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // PLAYING must be registered here next to the facing, or setValue in the constructor would
        // throw for an unknown property.
        builder.add(BlockStateProperties.HORIZONTAL_FACING, PLAYING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the facing turns the shape; PLAYING does not change the outline.
        return SHAPES.get(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
    }

    /** Faces the placer. Without a sturdy floor, placement is refused. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
        // The check runs at the clicked position, where the speaker would stand, and a null result
        // makes the placement fail.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Support is the upward face of the block directly below, so a block whose top is not
        // sturdy there cannot hold the speaker.
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from below can take away the support, so updates from other sides skip
        // the check.
        if (direction == Direction.DOWN && !canSurvive(state, level, pos)) {
            // Turning to air removes the speaker, and onRemove then sees a different block and
            // runs the cleanup.
            return Blocks.AIR.defaultBlockState();
        }
        // Every other update keeps the vanilla behaviour.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock would return INVISIBLE, so this keeps the speaker model drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The methods below go through this block entity for the owner, the binding, the screens
        // and the playback controls.
        return new HaMediaPlayerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The spinning record above the speaker is a server-side display entity.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.HA_MEDIA_PLAYER.get(), HaMediaPlayerBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // The client only reports success; all the decisions are made on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaMediaPlayerBlockEntity media)) return InteractionResult.PASS;
        // Non-owners get the refusal in the action bar, and the click is consumed so no screen
        // opens.
        if (!media.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // Here the ServerPlayer guard wraps both branches, so a non-ServerPlayer opens neither
        // screen, though the click is still consumed.
        if (player instanceof ServerPlayer serverPlayer) {
            if (media.getBoundEntityId() == null || player.isShiftKeyDown()) {
                // Unbound or sneaking opens the bind screen, and Optional.ofNullable turns a
                // missing id into an empty preset.
                PacketDistributor.sendToPlayer(serverPlayer, new OpenBindScreenPacket(pos, BindKind.MEDIA,
                        Optional.ofNullable(media.getBoundEntityId()), media.currentOptions()));
            } else {
                // A bound speaker and a plain click open the transport screen for this player
                // instead of sending any control.
                media.openMediaScreen(serverPlayer);
            }
        }
        return InteractionResult.CONSUME;
    }

    /** Each change of the redstone signal, rising or falling, presses play/pause. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // Any neighbour update runs this, so hasNeighborSignal's reading from every side goes
        // through updateRedstonePowered first.
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HaMediaPlayerBlockEntity media
                && media.updateRedstonePowered(level.hasNeighborSignal(pos))) {
            // This path has no owner or binding check, so only the reading decides whether
            // play_pause is sent.
            media.control("play_pause");
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaMediaPlayerBlockEntity media) {
            // The owner is stored only on the server and only when there is a placer.
            media.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // PLAYING changes set this block's own state and pass through here too; only a real
        // removal discards the record display and drops the subscription.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaMediaPlayerBlockEntity media) {
            // Runs before super.onRemove, which removes the block entity this cleanup needs.
            media.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
