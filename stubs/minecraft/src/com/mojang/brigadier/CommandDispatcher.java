// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command trees and runs a command line through them, word by word. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> root) {
        // A second root with the same literal replaces the first one here, whereas Brigadier
        // merges their children into one node.
        roots.put(root.getLiteral(), root);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Input is split on whitespace, so each argument is one word and quotes mean nothing,
        // whereas Brigadier also reads quoted and greedy strings.
        String[] words = input.trim().split("\\s+");
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> candidates = List.copyOf(roots.values());
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException parseError = null;
            for (ArgumentBuilder<S, ?> child : candidates) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                        && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : candidates) {
                if (next == null && child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        parseError = e;
                    }
                }
            }
            if (next == null) {
                if (parseError != null) throw parseError;
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
