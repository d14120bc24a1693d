/*
 * Runs a wall- or floor-mounted screen block that stays only while its supporting face is sturdy
 * and records, in four boolean state properties, which neighbouring screens with the same mount
 * and facing it connects to. Those join flags are recomputed on placement and on every neighbour
 * update, and on walls they also pick the hitbox. Ticking runs on the server only, through the
 * block entity. Placement stores the placer as owner, removal notifies the block entity, and a
 * right-click by the owner either opens a bind screen or prints the bound entity's current lines
 * in chat.
 */
package com.valdalor.block;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.network.packet.OpenHaSensorBindScreenPacket;
import com.valdalor.protocol.HaMsg;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class HaSensorScreenBlock extends BaseEntityBlock {
    /**
     * Used by codec(); simpleCodec rebuilds the block through the constructor that takes
     * Properties.
     */
    public static final MapCodec<HaSensorScreenBlock> CODEC = simpleCodec(HaSensorScreenBlock::new);

    /**
     * Each join flag is true when the adjacent block on that side is this same block with
     * identical ATTACH_FACE and HORIZONTAL_FACING; withJoins is the only place that sets them
     * after placement.
     */
    public static final BooleanProperty JOIN_LEFT = BooleanProperty.create("join_left");
    public static final BooleanProperty JOIN_RIGHT = BooleanProperty.create("join_right");
    public static final BooleanProperty JOIN_UP = BooleanProperty.create("join_up");
    public static final BooleanProperty JOIN_DOWN = BooleanProperty.create("join_down");

    // Indexed by (JOIN_UP ? 1 : 0) | (JOIN_DOWN ? 2 : 0)
    private static final Map<Direction, VoxelShape>[] WALL_SHAPES = wallShapes();

    /**
     * Three boxes in 0 to 16 block units combined into one outline; the map is keyed by facing and
     * read in getShape for every floor screen, whatever its join flags.
     */
    private static final Map<Direction, VoxelShape> FLOOR_SHAPES = HaShapes.horizontal(Shapes.or(
            HaShapes.box(0, 5, 7, 16, 16, 9),
            HaShapes.box(7, 1, 7.5, 9, 5, 9.5),
            HaShapes.box(4, 0, 5, 12, 1, 11)
    ));

    /**
     * Builds the four wall variants: the second argument drops from 1 to 0 when joined below and
     * the fifth rises from 15 to 16 when joined above, so stacked screens touch with no gap. For
     * example i = 3 gives a full-height plate from 0 to 16, i = 0 gives 1 to 15, and the depth
     * stays 14.5 to 16 in every case.
     */
    private static Map<Direction, VoxelShape>[] wallShapes() {
        // Java cannot create a generic array directly, so a raw Map array is made and treated as
        // typed.
        @SuppressWarnings("unchecked")
        Map<Direction, VoxelShape>[] shapes = new Map[4];
        for (int i = 0; i < 4; i++) {
            boolean up = (i & 1) != 0;
            boolean down = (i & 2) != 0;
            shapes[i] = HaShapes.horizontal(HaShapes.box(
                    0,
                    down ? 0 : 1,
                    14.5,
                    16,
                    up ? 16 : 15,
                    16
            ));
        }
        return shapes;
    }

    /**
     * The default state is only a base; getStateForPlacement replaces the face, the facing and the
     * join flags when a screen is placed.
     */
    public HaSensorScreenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(JOIN_LEFT, false)
                .setValue(JOIN_RIGHT, false)
                .setValue(JOIN_UP, false)
                .setValue(JOIN_DOWN, false));
    }

    @Override
    protected MapCodec<HaSensorScreenBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used with setValue must be registered here, otherwise setValue throws
        // when the state is built or changed.
        builder.add(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING,
                JOIN_LEFT, JOIN_RIGHT, JOIN_UP, JOIN_DOWN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        if (state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.WALL) {
            // Packs the vertical joins into the WALL_SHAPES index; a screen joined above but not
            // below gives 1 | 0 = 1, the variant with only its top extended.
            int index = (state.getValue(JOIN_UP) ? 1 : 0) | (state.getValue(JOIN_DOWN) ? 2 : 0);
            return WALL_SHAPES[index].get(facing);
        }
        return FLOOR_SHAPES.get(facing);
    }

    /**
     * Recomputes all four join flags from the current neighbours: the left join looks at the
     * clockwise side of the facing and the right join at the counter-clockwise side. Vertical
     * joins are forced false for floor screens, so a floor screen's up and down flags stay false.
     */
    private BlockState withJoins(BlockState state, LevelAccessor level, BlockPos pos) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        boolean wall = state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.WALL;
        return state
                .setValue(JOIN_LEFT, joinsWith(state, level, pos.relative(facing.getClockWise())))
                .setValue(JOIN_RIGHT, joinsWith(state, level, pos.relative(facing.getCounterClockWise())))
                .setValue(JOIN_UP, wall && joinsWith(state, level, pos.above()))
                .setValue(JOIN_DOWN, wall && joinsWith(state, level, pos.below()));
    }

    /**
     * A floor screen never joins a wall screen, and two screens facing different directions never
     * join, even when they touch.
     */
    private boolean joinsWith(BlockState self, LevelAccessor level, BlockPos other) {
        BlockState neighbor = level.getBlockState(other);
        return neighbor.is(this)
                && neighbor.getValue(BlockStateProperties.ATTACH_FACE) == self.getValue(BlockStateProperties.ATTACH_FACE)
                && neighbor.getValue(BlockStateProperties.HORIZONTAL_FACING) == self.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    /**
     * Clicking the top of a sturdy block places a floor screen facing the player's horizontal
     * direction. Clicking a side face places a wall screen facing the clicked face, away from the
     * supporting block. Clicking the underside of a block, or any face without sturdy support,
     * returns null and the placement is cancelled.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clickedFace = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (clickedFace == Direction.UP && canAttachFloor(level, pos)) {
            return withJoins(defaultBlockState()
                    .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection()), level, pos);
        }
        if (clickedFace.getAxis().isHorizontal() && canAttachWall(level, pos, clickedFace)) {
            return withJoins(defaultBlockState()
                            .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, clickedFace),
                    level, pos);
        }
        return null;
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Wall screens check the block behind them and floor screens check the block below; the
        // same two helpers decide placement, so a screen that could be placed can also survive.
        return state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.WALL
                ? canAttachWall(level, pos, state.getValue(BlockStateProperties.HORIZONTAL_FACING))
                : canAttachFloor(level, pos);
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighborState,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos
    ) {
        // The direction points from this block toward the changed neighbour, so a wall screen
        // facing north rechecks support only when its southern neighbour changes. A floor screen
        // rechecks only on updates from below; every other update just refreshes the joins, which
        // is how adjacent screens connect and disconnect.
        boolean checkedNeighbor = state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.WALL
                ? direction == state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite()
                : direction == Direction.DOWN;
        if (checkedNeighbor && !canSurvive(state, level, pos)) {
            // Returning air removes the screen once its support is gone.
            return Blocks.AIR.defaultBlockState();
        }
        return withJoins(state, level, pos);
    }

    private static boolean canAttachFloor(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * For a screen facing east, wallPos is the block to the west, and that block's east face, the
     * side touching the screen, must be sturdy.
     */
    private static boolean canAttachWall(LevelReader level, BlockPos pos, Direction facing) {
        BlockPos wallPos = pos.relative(facing.getOpposite());
        return level.getBlockState(wallPos).isFaceSturdy(level, wallPos, facing);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so without this override the
        // block model would not be drawn.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaSensorScreenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null on the client so ticking happens only on the server; createTickerHelper
        // also returns null when the requested type is not the sensor screen type.
        return level.isClientSide ? null : createTickerHelper(
                type,
                ModBlockEntities.HA_SENSOR_SCREEN.get(),
                (tickLevel, tickPos, tickState, tickEntity) ->
                        HaSensorScreenBlockEntity.serverTick(tickLevel, tickPos, tickState, tickEntity)
        );
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult
    ) {
        // The client reports success without doing anything else; the server below decides what
        // actually happens.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof HaSensorScreenBlockEntity screen) {
            // Players who fail the owner check get an action-bar notice (the true flag) and
            // nothing else.
            if (!screen.isOwnedBy(player)) {
                player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // An unbound screen opens the bind screen with no entity preselected; sneaking on
                // a bound screen reopens it with the current id so it can be rebound.
                if (screen.getBoundEntityId() == null) {
                    PacketDistributor.sendToPlayer(serverPlayer,
                            new OpenHaSensorBindScreenPacket(pos, Optional.empty(), screen.getSettings(), screen.getExtraEntityIds()));
                } else if (player.isShiftKeyDown()) {
                    PacketDistributor.sendToPlayer(serverPlayer,
                            new OpenHaSensorBindScreenPacket(pos, Optional.of(screen.getBoundEntityId()), screen.getSettings(), screen.getExtraEntityIds()));
                } else {
                    // A plain click prints the stored lines to chat (the false flag): line one is
                    // resolved through HaMsg and, when line two is non-null, it is appended after
                    // a colon. For example, if line one resolves to "Temperature" and line two is
                    // "21.5", the message is "Temperature: 21.5".
                    String line1 = screen.getDisplayLine1();
                    String line2 = screen.getDisplayLine2();
                    Component first = HaMsg.resolve(line1);
                    player.displayClientMessage(line2 != null
                            ? Component.empty().append(first).append(": " + line2)
                            : first, false);
                }
                return InteractionResult.CONSUME;
            }
            // A player that is not a ServerPlayer still consumes the click, but no packet or
            // message is sent.
            return InteractionResult.CONSUME;
        }
        // PASS is returned only when the position holds no sensor screen block entity.
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is recorded only on the server and only when a placing entity exists; with a
        // null placer the owner stays unset.
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaSensorScreenBlockEntity screen) {
            screen.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block-type check skips state-only changes such as join-flag updates, so onBroken
        // runs only when the screen is replaced by a different block. The call comes before
        // super.onRemove, while the block entity can still be fetched.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaSensorScreenBlockEntity screen) {
            screen.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
