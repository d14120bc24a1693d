package com.valdalor.item;

import com.valdalor.block.entity.HaBindable;
import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.protocol.BindOptions;
import com.valdalor.protocol.HaMsg;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The Entity Link Tool — lets a player copy a Home Assistant entity binding
 * from one device and paste it onto another.
 *
 * <ul>
 *   <li><b>Sneak-right-click a bound device</b> → copy its bound entity (with
 *       range bounds and "own presence" flag) onto the tool.</li>
 *   <li><b>Right-click a device</b> → paste the copied binding onto it.</li>
 *   <li><b>Sneak-right-click any other block</b> → clear the tool.</li>
 * </ul>
 *
 * The copied binding is stored in the stack's custom data.
 *
 * {@link #onRightClickBlock} cancels the vanilla block interaction itself.
 */
public class HaLinkToolItem extends Item {

    private static final String ENTITY = "entity";
    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String PRESENCE = "presence";

    public HaLinkToolItem(Properties properties) {
        // Each tool carries its own copied binding in its custom data, so stack size is fixed at
        // one.
        super(properties.stacksTo(1));
    }

    /** Handles right-clicks on blocks with the tool and cancels the vanilla interaction. */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof HaLinkToolItem)) {
            return;
        }
        // Cancelled on both sides before the side check, so the clicked block's vanilla use never
        // runs on the client or the server while holding the tool.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // All copy, paste and clear work happens on the server only. The client just takes the
        // cancelled SUCCESS result.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
        // Sensor Screens take their own path, checked before the generic HaBindable branch.
        if (be instanceof HaSensorScreenBlockEntity screen) {
            linkScreen(stack, player, screen);
        } else if (be instanceof HaBindable target) {
            // Ownership gates both copying and pasting, so another player's binding can neither be
            // read nor overwritten.
            if (!target.isOwnedBy(player)) {
                say(player, Component.translatable("message.valdalor.not_owner"));
                return;
            }
            if (player.isShiftKeyDown()) {
                String id = target.getBoundEntityId();
                // An unbound device is never copied. An empty id would be stored but then read
                // back as "nothing held".
                if (id == null || id.isEmpty()) {
                    say(player, Component.translatable("message.valdalor.link.unbound"));
                    return;
                }
                copy(stack, id, target.currentOptions());
                say(player, Component.translatable("message.valdalor.link.copied", id));
                return;
            }
            CompoundTag data = stored(stack);
            if (data == null) {
                say(player, Component.translatable("message.valdalor.link.nothing"));
                return;
            }
            // Non-empty here, because stored() rejects tags without an entity id.
            String id = data.getString(ENTITY);
            // Re-sanitize on the way back in: the stored custom-data tag may
            // hold out-of-range values.
            BindOptions options = new BindOptions(
                    data.getDouble(MIN), data.getDouble(MAX), data.getBoolean(PRESENCE)).sanitized();
            String error = target.bind(player.getUUID(), id, options);
            say(player, error == null
                    ? Component.translatable("message.valdalor.link.pasted", id)
                    : HaMsg.resolve(error));
        } else if (player.isShiftKeyDown() && stored(stack) != null) {
            // Drops the whole custom-data component, which also turns off the glint and the
            // "holding" tooltip.
            stack.remove(DataComponents.CUSTOM_DATA);
            say(player, Component.translatable("message.valdalor.link.cleared"));
        } else {
            say(player, Component.translatable("message.valdalor.link.nothing"));
        }
    }

    /** A Sensor Screen binds by player and entity only; copies from it use the default options. */
    private static void linkScreen(ItemStack stack, ServerPlayer player, HaSensorScreenBlockEntity screen) {
        if (!screen.isOwnedBy(player)) {
            say(player, Component.translatable("message.valdalor.not_owner"));
            return;
        }
        if (player.isShiftKeyDown()) {
            String id = screen.getBoundEntityId();
            if (id == null || id.isEmpty()) {
                say(player, Component.translatable("message.valdalor.link.unbound"));
                return;
            }
            // Screens have no range or presence options, so their copies carry the defaults.
            // Pasting one onto a device binds with default options.
            copy(stack, id, BindOptions.DEFAULT);
            say(player, Component.translatable("message.valdalor.link.copied", id));
            return;
        }
        CompoundTag data = stored(stack);
        if (data == null) {
            say(player, Component.translatable("message.valdalor.link.nothing"));
            return;
        }
        String id = data.getString(ENTITY);
        // Stored min/max/presence are ignored when pasting onto a screen.
        String error = screen.bind(player, id);
        say(player, error == null
                ? Component.translatable("message.valdalor.link.pasted", id)
                : HaMsg.resolve(error));
    }

    /** Shows the feedback on the action bar. */
    private static void say(ServerPlayer player, Component message) {
        // true sends the message to the action bar instead of chat.
        player.displayClientMessage(message, true);
    }

    private static void copy(ItemStack stack, String entityId, BindOptions options) {
        CompoundTag tag = new CompoundTag();
        tag.putString(ENTITY, entityId);
        tag.putDouble(MIN, options.min());
        tag.putDouble(MAX, options.max());
        tag.putBoolean(PRESENCE, options.useOwnPresence());
        // Replaces any existing custom data, so a new copy overwrites the previous binding.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Nullable
    private static CompoundTag stored(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return null;
        }
        // Works on a copy, so reading never changes the stack.
        CompoundTag tag = custom.copyTag();
        // A tag with a missing or empty entity id counts as no binding.
        return tag.getString(ENTITY).isEmpty() ? null : tag;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows whenever a binding is held.
        return stored(stack) != null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag data = stored(stack);
        tooltip.add(data == null
                ? Component.translatable("item.valdalor.ha_link_tool.empty")
                : Component.translatable("item.valdalor.ha_link_tool.holding", data.getString(ENTITY)));
    }
}
