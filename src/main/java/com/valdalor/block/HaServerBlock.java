package com.valdalor.block;

import com.valdalor.block.entity.HaServerBlockEntity;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.packet.HaAccessResultPacket;
import com.valdalor.network.packet.OpenHaServerScreenPacket;
import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Home Server — the block through which a player links their Home Assistant. Using it opens the
 * connection screen for its owner; its STATUS property shows the owner's connection state, pushed
 * by {@link HaServerBlockEntity}. Breaking it disconnects the owner and forgets the stored login.
 */
public class HaServerBlock extends BaseEntityBlock {
    public static final MapCodec<HaServerBlock> CODEC = simpleCodec(HaServerBlock::new);

    /**
     * Connection state shown by the block. The serialized name is the lower-case constant name:
     * the block entity saves it and loads it back with valueOf of the upper-cased text, and the
     * server screen matches "connected", "reconnecting" and "error".
     */
    public enum Status implements StringRepresentable {
        OFF, CONNECTING, CONNECTED, ERROR, RECONNECTING;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Status> STATUS = EnumProperty.create("status", Status.class);

    public HaServerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(STATUS, Status.OFF));
    }

    @Override
    protected MapCodec<HaServerBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING, STATUS);
    }

    /** The front with the status lights faces the placer. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HaServerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof HaServerBlockEntity server)) return InteractionResult.PASS;
        // Only the exact owner: the connection, its token and its access list are theirs.
        if (!server.isOwnedBy(player)) {
            player.displayClientMessage(Component.translatable("message.valdalor.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The access mode travels as the enum constant name, which the screen parses back.
            PacketDistributor.sendToPlayer(serverPlayer, new OpenHaServerScreenPacket(
                    pos, server.isConfigured(), server.getStatus().getSerializedName(), server.getEntityCount(),
                    Optional.ofNullable(server.getLastError()), Optional.ofNullable(server.getMaskedHost()),
                    HaConnectionManager.getAccessSettings(player.getUUID()).mode().name(),
                    HaAccessResultPacket.resolveInvitedNames(serverPlayer)));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The owner must be set here: the block entity registers itself as a status display in
     * onLoad, which runs on the next level tick, after this.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer != null && level.getBlockEntity(pos) instanceof HaServerBlockEntity server) {
            server.setOwner(placer.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Every status push sets this block's own state and passes through here. Only a real
        // removal may disconnect the owner and delete their stored credentials.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof HaServerBlockEntity server) {
            server.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
