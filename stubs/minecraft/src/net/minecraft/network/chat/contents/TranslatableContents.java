// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A language key with arguments; the text is the en_us translation (the key when absent) with %s, %n$s and %% filled in. */
public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            char d = i + 1 < format.length() ? format.charAt(i + 1) : 0;
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
            if (c == '%' && d == '%') {
                out.append('%');
                i++;
            } else if (c == '%' && d == 's') {
                out.append(arg(next++));
                i++;
            } else if (c == '%' && end > i + 1 && format.startsWith("$s", end)) {
                out.append(arg(Integer.parseInt(format.substring(i + 1, end)) - 1));
                i = end + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
