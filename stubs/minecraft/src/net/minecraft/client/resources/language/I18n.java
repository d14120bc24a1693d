// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
