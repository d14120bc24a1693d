// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.neoforged.fml.config;

import java.util.Locale;

/** A config registered by a mod: its spec and its file name, <modid>-<type>.toml under the config folder. */
public class ModConfig {
    public enum Type { COMMON }

    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
