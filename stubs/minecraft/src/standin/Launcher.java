// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package standin;

import com.valdalor.ValdaLorMod;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the host's part for the mod, as a game client with its integrated server (single player): loads the mod,
 * starts the server with one player, and runs server and client on one game thread at 20 ticks a second.
 * Console: "/command" runs as the player's command, "stop" or end of input saves and quits.
 */
public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    // The mod is loaded once per JVM; each boot loads the config of its own run folder.
    private static ModContainer container;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Waiter> waiters = new CopyOnWriteArrayList<>();
    private final Thread thread = new Thread(this::loop, "Game thread");
    private volatile boolean running = true;

    private record Waiter(BooleanSupplier condition, CountDownLatch latch) {
        boolean check() {
            try {
                if (!condition.getAsBoolean()) return false;
            } catch (RuntimeException e) {
                return false;
            }
            latch.countDown();
            return true;
        }
    }

    /** Loads the mod and its config, starts the server, logs the player in, sets up the client and starts the game thread. */
    public static Launcher boot(Path runDir, String playerName) {
        loadMod(runDir);
        return new Launcher(runDir, playerName);
    }

    private static synchronized void loadMod(Path runDir) {
        boolean first = container == null;
        IEventBus modBus = BusBuilder.builder().build();
        if (first) {
            FMLEnvironment.dist = Dist.CLIENT;
            container = new ModContainer(ValdaLorMod.MOD_ID);
            new ValdaLorMod(modBus, container);
        }
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load(runDir.resolve("config").resolve(config.getFileName()));
        }
        if (first) {
            List<Registry<?>> registries = List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                    BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB);
            for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry));
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new FMLCommonSetupEvent());
            modBus.post(new RegisterGameTestsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new ModelEvent.RegisterAdditional());
        }
    }

    private Launcher(Path runDir, String playerName) {
        server = new MinecraftServer(runDir);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        ServerPlayer.MESSAGE_SINK = (p, message) -> System.out.println(message.getString());
        // The server ticks while the client connects, so the saved block entities get onLoad before the player joins.
        server.tickServer();
        player = server.getPlayerList().placeNewPlayer(playerName);
        Minecraft mc = Minecraft.getInstance();
        mc.level = ClientLevel.mirrorOf(server.overworld());
        mc.player = new LocalPlayer(mc.level, player.getGameProfile());
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                server.tickServer();
                Minecraft.getInstance().tick();
                Minecraft.getInstance().renderFrame();
            } catch (RuntimeException e) {
                LOGGER.error("Tick failed", e);
            }
            waiters.removeIf(Waiter::check);
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -TimeUnit.SECONDS.toNanos(1)) next = System.nanoTime();
        }
    }

    /** Runs the task on the game thread at the start of the next tick and returns its result. */
    public <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        if (Thread.currentThread() == thread) future.run();
        else tasks.add(future);
        while (true) {
            try {
                return future.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                if (!thread.isAlive()) throw new IllegalStateException("The game thread has stopped");
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    public void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the game thread after each tick, holds; false on timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        if (Thread.currentThread() == thread) throw new IllegalStateException("await on the game thread");
        Waiter waiter = new Waiter(condition, new CountDownLatch(1));
        waiters.add(waiter);
        try {
            return waiter.latch().await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            waiters.remove(waiter);
        }
    }

    /** A console line: "/..." runs as the player's command (and returns when it has run), "stop" stops. */
    public void command(String line) {
        String text = line.trim();
        if (text.equals("stop")) {
            stop();
        } else if (text.startsWith("/")) {
            call(() -> commands.performPrefixedCommand(new CommandSourceStack(server, player, player.serverLevel()), text));
        } else if (!text.isEmpty()) {
            System.out.println("Commands start with /, for example /ha help; 'stop' quits.");
        }
    }

    /** The loaded mod (its configs and extension points, e.g. the config screen factory). */
    public static synchronized ModContainer modContainer() {
        return container;
    }

    public ServerPlayer player() {
        return player;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Logs the player out, stops the server (ServerStoppingEvent), saves the world and player data, ends the game thread. */
    public synchronized void stop() {
        if (!running) return;
        call(() -> {
            Minecraft.getInstance().disconnect();
            server.getPlayerList().remove(player);
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.saveAll();
            // The world closes: every block entity is unloaded (setRemoved), as when its chunk unloads.
            server.overworld().blockEntities().forEach(BlockEntity::setRemoved);
            return null;
        });
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ServerPlayer.MESSAGE_SINK = null;
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Arguments: [playerName] [runDir], defaults Dev and run. */
    public static void main(String[] args) throws IOException {
        String name = args.length > 0 ? args[0] : "Dev";
        Path runDir = Path.of(args.length > 1 ? args[1] : "run");
        Launcher launcher = boot(runDir, name);
        System.out.println(name + " is in the world (" + runDir.toAbsolutePath() + "). Type /ha help, or stop to save and quit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) launcher.command(line);
        launcher.stop();
        System.exit(0);
    }
}
