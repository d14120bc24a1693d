// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The online players; each one's data (position, persistent data) is kept in world/playerdata/<uuid>.dat. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs an offline-mode player in: data from the save, into the overworld and the profile cache, then PlayerLoggedInEvent. */
    public ServerPlayer placeNewPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        // The first player to join gets level 4 and every later one gets 0; the game takes this
        // from its operator list instead.
        player.permissionLevel = players.isEmpty() ? 4 : 0;
        // A player with no saved data starts at this fixed spot rather than at the world spawn as
        // in the game.
        player.setPos(0.5, 0, 0.5);
        Path file = dataFile(id);
        if (Files.isRegularFile(file)) {
            try {
                player.load(NbtIo.readCompressed(file));
            } catch (Exception e) {
                System.err.println("Could not read player data " + file + ": " + e);
            }
        }
        player.setUUID(id);
        players.add(player);
        level.addFreshEntity(player);
        server.getProfileCache().add(profile);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent first, then its data is saved and it leaves the level. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.discard();
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    private void save(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (Exception e) {
            System.err.println("Could not save player data " + file + ": " + e);
        }
    }

    private Path dataFile(UUID id) {
        return server.getWorldDirectory().resolve("playerdata").resolve(id + ".dat");
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }
}
