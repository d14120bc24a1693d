/*
 * Registers the /ha command tree when the command registration event fires, and routes each
 * subcommand to a static handler. Every handler except help first requires the source to be a
 * player; otherwise it sends the player_only failure and returns 0. The handlers read or change
 * per-player state through HaConnectionManager, keyed by the invoking player's UUID, and reply
 * only with chat components, mostly translation keys. Handlers return 1 on success, except
 * showcase, which returns the number of blocks it placed.
 */
package com.valdalor.command;

import com.valdalor.network.HaConnection;
import com.valdalor.network.HaConnectionManager;
import com.valdalor.network.PlayerAccessStore;
import com.valdalor.protocol.HaMsg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Player-facing {@code /ha} commands. {@code /ha reconnect} re-authenticates with the
 * player's saved credentials.
 */
public final class HaCommands {
    private HaCommands() {}

    /**
     * Runs when the game fires RegisterCommandsEvent, and only passes that event's dispatcher on
     * to register.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the showcase branch is gated, at permission level 2. Every other branch is offered
        // to any source, so each handler checks for a player itself. The invite and uninvite
        // branches take a single-player selector that must resolve to an online ServerPlayer.
        dispatcher.register(Commands.literal("ha")
                .then(Commands.literal("access")
                        .then(Commands.literal("open")
                                .executes(ctx -> setAccess(ctx.getSource(),
                                        PlayerAccessStore.AccessMode.OPEN)))
                        .then(Commands.literal("closed")
                                .executes(ctx -> setAccess(ctx.getSource(),
                                        PlayerAccessStore.AccessMode.CLOSED))))
                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> setInvited(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"), true))))
                .then(Commands.literal("uninvite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> setInvited(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"), false))))
                .then(Commands.literal("invited")
                        .executes(ctx -> listInvited(ctx.getSource())))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("reconnect")
                        .executes(ctx -> reconnect(ctx.getSource())))
                .then(Commands.literal("help")
                        .executes(ctx -> help(ctx.getSource())))
                .then(Commands.literal("showcase")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> showcase(ctx.getSource()))));
    }

    /**
     * Reports the caller's connection. With no live connection it sends two lines: "not connected"
     * plus either a linked-before hint or a place-server hint. With a connection it sends three
     * lines: status, entities and blocks.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        Optional<HaConnection> connection = HaConnectionManager.getConnection(player.getUUID());
        if (connection.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.valdalor.status.not_connected"), false);
            source.sendSuccess(() -> Component.translatable(
                    HaConnectionManager.hasSavedCredentials(player)
                            ? "command.valdalor.status.linked_before"
                            : "command.valdalor.status.place_server"), false);
            return 1;
        }
        HaConnection c = connection.get();
        // Appends " - <message>" only when lastError is non-null and non-empty. For a null or ""
        // error it passes an empty component, so the status line has no trailing dash.
        Component error = c.lastError() == null || c.lastError().isEmpty()
                ? Component.empty()
                : Component.literal(" - ").append(HaMsg.resolve(c.lastError()));
        // The status key comes from the enum constant name lowercased with Locale.ROOT, e.g.
        // CONNECTED gives command.valdalor.status.connected, so every constant needs a matching
        // translation key. ROOT keeps the result the same whatever the server's default locale is.
        source.sendSuccess(() -> Component.translatable("command.valdalor.status.line",
                Component.translatable("command.valdalor.status." + c.status().name().toLowerCase(Locale.ROOT)),
                c.redactedHost(), error), false);
        // The size is passed even when the cache is empty, so the entities_none text can simply
        // ignore it.
        source.sendSuccess(() -> Component.translatable(
                c.entityCache().isEmpty() ? "command.valdalor.status.entities_none" : "command.valdalor.status.entities",
                c.entityCache().size()), false);
        // The block count comes from the manager's subscriptions rather than from the connection
        // object.
        source.sendSuccess(() -> Component.translatable("command.valdalor.status.blocks",
                HaConnectionManager.subscribedBlockCount(player.getUUID())), false);
        return 1;
    }

    /**
     * Returns 1 once the reconnect is started, not once it succeeds. The real outcome reaches the
     * player later as a separate system message.
     */
    private static int reconnect(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        // Reconnect needs credentials saved from an earlier link, so a player who never linked is
        // refused here rather than by the manager.
        if (!HaConnectionManager.hasSavedCredentials(player)) {
            source.sendFailure(Component.translatable("command.valdalor.reconnect.no_link"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.valdalor.reconnect.start"), false);
        // server.execute hands the reporting work to the server thread, so the ok or failed
        // message is sent there whichever thread delivers the result.
        HaConnectionManager.reconnect(player, result -> player.getServer().execute(() -> {
            if (result.success()) {
                player.sendSystemMessage(Component.translatable(
                        "command.valdalor.reconnect.ok", result.entityCount()));
            } else {
                player.sendSystemMessage(Component.translatable(
                        "command.valdalor.reconnect.failed", HaMsg.resolve(result.error())));
            }
        }));
        return 1;
    }

    /**
     * Sends six fixed lines, command.valdalor.help.1 through help.6. A seventh translation line
     * would need this loop bound raised.
     */
    private static int help(CommandSourceStack source) {
        for (int i = 1; i <= 6; i++) {
            // key is copied into a final local so each lambda captures its own value rather than
            // the loop variable.
            final String key = "command.valdalor.help." + i;
            source.sendSuccess(() -> Component.translatable(key), false);
        }
        return 1;
    }

    /** Op-only: builds the block showcase next to the invoking player. */
    private static int showcase(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        // The placed count is used both in the chat message and as the command's result value.
        int placed = HaShowcase.build(player);
        source.sendSuccess(
                () -> Component.translatable("command.valdalor.showcase.built", placed), false);
        // Echo the legend so each showcase row can be matched to its label.
        List<String> legend = HaShowcase.legend();
        // Labels are numbered from 1 in the same order that build lays out the rows. For example,
        // the first row is echoed as "1. Home Server".
        for (int i = 0; i < legend.size(); i++) {
            final int row = i + 1;
            final String label = legend.get(i);
            source.sendSuccess(() -> Component.literal(row + ". " + label), false);
        }
        return placed;
    }

    /**
     * Stores the mode for the caller only. Any non-OPEN mode is reported with the closed message.
     */
    private static int setAccess(CommandSourceStack source, PlayerAccessStore.AccessMode mode) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        HaConnectionManager.setAccessMode(player.getUUID(), mode);
        String key = mode == PlayerAccessStore.AccessMode.OPEN
                ? "command.valdalor.access.open" : "command.valdalor.access.closed";
        source.sendSuccess(() -> Component.translatable(key), false);
        return 1;
    }

    /**
     * Adds the target to, or removes it from, the caller's own invite list. The caller is the
     * owner, and the target is the one granted or denied.
     */
    private static int setInvited(CommandSourceStack source, ServerPlayer target, boolean invited) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        // Compares UUIDs rather than player objects, so a player cannot invite themselves.
        if (target.getUUID().equals(player.getUUID())) {
            source.sendFailure(Component.translatable("command.valdalor.invite.self"));
            return 0;
        }
        HaConnectionManager.setInvited(player.getUUID(), target.getUUID(), invited);
        String key = invited ? "command.valdalor.invite.added" : "command.valdalor.invite.removed";
        // The reply uses the target's current display name, but the stored entry is the UUID.
        source.sendSuccess(() -> Component.translatable(key, target.getName().getString()), false);
        return 1;
    }

    /**
     * Shows the caller's access mode and the invite list as two separate lines.
     */
    private static int listInvited(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.valdalor.player_only"));
            return 0;
        }
        PlayerAccessStore.AccessSettings settings =
                HaConnectionManager.getAccessSettings(player.getUUID());
        Component modeLine = Component.translatable(settings.mode() == PlayerAccessStore.AccessMode.OPEN
                ? "command.valdalor.invited.open" : "command.valdalor.invited.closed");
        // Invitees are listed as raw UUID strings joined with ", ", not as names. Two invitees
        // give "uuidA, uuidB", and an empty list gives the none message instead.
        Component invitedLine = settings.invited().isEmpty()
                ? Component.translatable("command.valdalor.invited.none")
                : Component.translatable("command.valdalor.invited.list",
                        settings.invited().stream().map(UUID::toString)
                                .collect(Collectors.joining(", ")));
        // The components are built before sending, so each supplier just returns the prebuilt
        // value. false keeps these replies from being broadcast to operators.
        source.sendSuccess(() -> modeLine, false);
        source.sendSuccess(() -> invitedLine, false);
        return 1;
    }
}
