// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** How a player's clicks on blocks reach the world. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right click on a block, in the game's order: RightClickBlock (a cancelled event returns its
     * cancellation result), the block's use unless sneaking with an item in hand, then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            InteractionResult used = level.getBlockState(pos).useWithoutItem(level, player, hit);
            if (used.consumesAction()) return used;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }

    /** Breaking a block: it drops its loot. */
    public boolean destroyBlock(BlockPos pos) {
        return player.level().destroyBlock(pos, true, player);
    }
}
