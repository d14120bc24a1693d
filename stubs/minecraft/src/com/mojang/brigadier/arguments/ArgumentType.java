// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one whitespace-separated word of a command line. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
