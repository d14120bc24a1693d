// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.gametest.framework;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runs every @GameTest of the classes registered through RegisterGameTestsEvent. Each test gets its own
 * cell (its structure placed side by side along +X from the origin) and is ticked by ServerLevel.tick().
 */
public class GameTestRunner {
    private static final int GAP = 8;
    private static final int UPDATE_CLIENTS = 2, TAG_INT = 3, TAG_DOUBLE = 6, TAG_COMPOUND = 10;

    public record Result(String name, boolean passed, String message) {
    }

    /** Schedules all tests on the level (call on the game thread); they start on its next tick. Not blocking: poll {@link Batch#isDone()}. */
    public static Batch start(ServerLevel level, BlockPos origin) {
        List<Test> tests = new ArrayList<>();
        int x = 0;
        for (Class<?> holder : RegisterGameTestsEvent.registeredClasses()) {
            GameTestHolder ns = holder.getAnnotation(GameTestHolder.class);
            Method[] methods = holder.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                GameTest gameTest = method.getAnnotation(GameTest.class);
                if (gameTest == null) continue;
                PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                        ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
                String template = gameTest.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : gameTest.template();
                if (prefix == null || prefix.value()) template = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
                Test test = new Test(holder.getSimpleName() + "." + method.getName(), method, gameTest, level, origin.offset(x, 0, 0));
                try {
                    test.structure = loadStructure(ns == null ? "minecraft" : ns.value(), template);
                    x += test.structure.getList("size", TAG_INT).getInt(0) + GAP;
                } catch (Exception e) {
                    test.finish(false, "structure " + template + ": " + e.getMessage());
                    x += GAP;
                }
                tests.add(test);
            }
        }
        Batch batch = new Batch(tests);
        level.addGameTests(batch);
        return batch;
    }

    /** data/<ns>/structure/<path>.nbt from the classpath (gzip NBT). */
    private static CompoundTag loadStructure(String namespace, String path) throws Exception {
        String name = "data/" + namespace + "/structure/" + path + ".nbt";
        try (InputStream in = GameTestRunner.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("missing " + name);
            return NbtIo.readCompressed(in);
        }
    }

    /** The tests started together. */
    public static final class Batch {
        private final List<Test> tests;

        Batch(List<Test> tests) {
            this.tests = tests;
        }

        public synchronized boolean isDone() {
            for (Test test : tests) {
                if (!test.done) return false;
            }
            return true;
        }

        /** The finished tests' results, in test order. */
        public synchronized List<Result> results() {
            List<Result> results = new ArrayList<>();
            for (Test test : tests) {
                if (test.done) results.add(new Result(test.name, test.passed, test.message));
            }
            return results;
        }

        /** Called by ServerLevel.tick(). */
        public synchronized void tick() {
            for (Test test : tests) test.tick();
        }
    }

    /** One running test: its cell, helper, tick count and delayed tasks. */
    static final class Test {
        private final String name;
        private final Method method;
        private final GameTest gameTest;
        private final ServerLevel level;
        private final BlockPos origin;
        private final List<Delayed> delayed = new ArrayList<>();
        private CompoundTag structure;
        private long ticks;
        private long startTick = -1;
        private boolean done;
        private boolean passed;
        private String message = "";

        Test(String name, Method method, GameTest gameTest, ServerLevel level, BlockPos origin) {
            this.name = name;
            this.method = method;
            this.gameTest = gameTest;
            this.level = level;
            this.origin = origin;
        }

        void schedule(long delay, Runnable task) {
            delayed.add(new Delayed(ticks + delay, task));
        }

        void finish(boolean passed, String message) {
            if (done) return;
            done = true;
            this.passed = passed;
            this.message = message;
            delayed.clear();
        }

        void tick() {
            if (done) return;
            if (startTick < 0) {
                if (ticks == 0) placeStructure();
                if (ticks >= gameTest.setupTicks()) {
                    startTick = ticks;
                    GameTestHelper helper = new GameTestHelper(this, level, origin);
                    run(() -> {
                        if (!Modifier.isStatic(method.getModifiers())) throw new IllegalStateException("@GameTest method must be static");
                        method.setAccessible(true);
                        method.invoke(null, helper);
                    });
                }
            } else {
                for (Delayed task : List.copyOf(delayed)) {
                    if (done) break;
                    if (task.due() > ticks) continue;
                    delayed.remove(task);
                    run(task.task()::run);
                }
            }
            if (!done && startTick >= 0 && ticks - startTick >= gameTest.timeoutTicks()) {
                finish(false, "didn't succeed or fail within " + gameTest.timeoutTicks() + " ticks");
            }
            ticks++;
        }

        private void run(Step step) {
            try {
                step.run();
            } catch (Throwable t) {
                Throwable cause = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
                finish(false, cause instanceof GameTestAssertException ? cause.getMessage() : cause.toString());
            }
        }

        /** Clears the cell and places the structure's blocks and entities. */
        private void placeStructure() {
            ListTag size = structure.getList("size", TAG_INT);
            for (int x = 0; x < size.getInt(0); x++) {
                for (int y = 0; y < size.getInt(1); y++) {
                    for (int z = 0; z < size.getInt(2); z++) {
                        level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), UPDATE_CLIENTS);
                    }
                }
            }
            // Only a single "palette" list is read in this stub, while Minecraft's structure
            // templates also accept a "palettes" list.
            ListTag paletteTag = structure.getList("palette", TAG_COMPOUND);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.readBlockState(paletteTag.getCompound(i));
            ListTag blocks = structure.getList("blocks", TAG_COMPOUND);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompound(i);
                ListTag pos = block.getList("pos", TAG_INT);
                // Any "nbt" on a block entry is ignored here, so placed block entities keep their
                // defaults; Minecraft's structure templates load that data into them.
                int state = block.getInt("state");
                if (state < palette.length) level.setBlock(origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette[state], UPDATE_CLIENTS);
            }
            ListTag entities = structure.getList("entities", TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag entry = entities.getCompound(i);
                ListTag pos = entry.getList("pos", TAG_DOUBLE);
                EntityType.create(entry.getCompound("nbt"), level).ifPresent(entity -> {
                    entity.setUUID(UUID.randomUUID());
                    if (pos.size() == 3) entity.setPos(origin.getX() + pos.getDouble(0), origin.getY() + pos.getDouble(1), origin.getZ() + pos.getDouble(2));
                    level.addFreshEntity(entity);
                });
            }
        }
    }

    private record Delayed(long due, Runnable task) {
    }

    private interface Step {
        void run() throws Exception;
    }
}
