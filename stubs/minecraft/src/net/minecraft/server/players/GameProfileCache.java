// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Names and UUIDs of every player seen, kept in usercache.json ([{"name","uuid"}]). */
public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new ConcurrentHashMap<>();
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                remember(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException ex) {
            System.err.println("Could not read " + file + ": " + ex);
        }
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * This looks only at what the cache already holds; the game's cache can also ask the profile
     * service about a name it does not know, and its entries expire.
     */
    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Records the profile and writes the file. */
    public void add(GameProfile profile) {
        remember(profile);
        // Entries are written with name and uuid only, without the expiry date the game's
        // usercache.json keeps.
        JsonArray all = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            all.add(o);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new Gson().toJson(all), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            System.err.println("Could not write " + file + ": " + ex);
        }
    }

    private void remember(GameProfile profile) {
        GameProfile old = byId.put(profile.getId(), profile);
        if (old != null) byName.remove(old.getName().toLowerCase(Locale.ROOT));
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
}
