package com.valdalor.protocol;

import net.minecraft.network.chat.Component;

/**
 * Deferred chat-message builder: encodes a language key plus its arguments into a single string
 * that each recipient's client renders translated (via {@link #resolve}). An argument carrying the
 * prefix is itself resolved recursively. Only keys under {@link #PREFIX} are translated.
 */
public final class HaMsg {

    /** Prefix marking a deferred message string. */
    public static final String PREFIX = "message.valdalor.";

    /** Separator between the key and each argument. */
    private static final char SEP = 0x1F;

    private HaMsg() {
    }

    /**
     * The deferred string: {@code PREFIX+key} then each arg separated by 0x1F. Arguments are
     * stringified and not escaped.
     */
    public static String key(String key, Object... args) {
        StringBuilder out = new StringBuilder(PREFIX.length() + key.length());
        // A key that already carries the prefix is not prefixed twice.
        out.append(key.startsWith(PREFIX) ? key : PREFIX + key);
        for (Object arg : args) {
            out.append(SEP).append(arg);
        }
        return out.toString();
    }

    /**
     * Renders a deferred string for the local recipient. Strings not starting with the prefix pass through as
     * literal (already-formatted) text.
     */
    public static Component resolve(String text) {
        // Null renders as empty text.
        if (text == null || !text.startsWith(PREFIX)) {
            return Component.literal(text == null ? "" : text);
        }
        // Limit -1 keeps trailing empty parts, so key("x", "") still yields one empty argument.
        String[] parts = text.split(String.valueOf(SEP), -1);
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            // The split is flat, so a nested prefixed part is resolved on its own with no
            // arguments.
            args[i - 1] = parts[i].startsWith(PREFIX) ? resolve(parts[i]) : parts[i];
        }
        return Component.translatable(parts[0], args);
    }
}
