// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/**
 * The integrated server: one overworld (loaded from <runDir>/world/level.dat when present), the player
 * list, and a task queue any thread may fill; the game thread runs it in {@link #tickServer()}.
 */
public class MinecraftServer {
    private final Path runDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();
    private RecipeManager recipeManager;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        this.profileCache = new GameProfileCache(runDir.resolve("usercache.json"));
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
        levels.put(Level.OVERWORLD, overworld);
        Path file = levelFile();
        if (Files.isRegularFile(file)) {
            try {
                overworld.load(NbtIo.readCompressed(file));
            } catch (Exception e) {
                throw new IllegalStateException("Could not load the world " + file, e);
            }
        }
    }

    public Path getServerDirectory() {
        return runDir;
    }

    /** <runDir>/world: the save. */
    public Path getWorldDirectory() {
        return runDir.resolve("world");
    }

    private Path levelFile() {
        return getWorldDirectory().resolve("level.dat");
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return registries;
    }

    public synchronized RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }

    /** Queues a task for the game thread (safe from any thread). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Game thread: runs the queued tasks, then ticks every level. */
    public void tickServer() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing server task: " + e);
                e.printStackTrace();
            }
        }
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Writes the overworld (states, block entities, entities) and the online players' data under <runDir>/world. */
    public void saveAll() {
        Path file = levelFile();
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(overworld().save(), file);
        } catch (Exception e) {
            throw new IllegalStateException("Could not save the world " + file, e);
        }
        playerList.saveAll();
    }
}
