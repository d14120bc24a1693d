// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** What a game test works with: positions relative to its cell, assertions that fail it, delays, success. */
public class GameTestHelper {
    private final GameTestRunner.Test test;
    private final ServerLevel level;
    private final BlockPos origin;

    GameTestHelper(GameTestRunner.Test test, ServerLevel level, BlockPos origin) {
        this.test = test;
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos rel) {
        return origin.offset(rel.getX(), rel.getY(), rel.getZ());
    }

    public Vec3 absoluteVec(Vec3 rel) {
        return new Vec3(origin.getX() + rel.x, origin.getY() + rel.y, origin.getZ() + rel.z);
    }

    public void setBlock(BlockPos rel, Block block) {
        level.setBlock(absolutePos(rel), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    public BlockState getBlockState(BlockPos rel) {
        return level.getBlockState(absolutePos(rel));
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos rel) {
        return level.getBlockEntity(absolutePos(rel));
    }

    /** Breaks the block without drops (onRemove and neighbour updates run). */
    public void destroyBlock(BlockPos rel) {
        level.destroyBlock(absolutePos(rel), false);
    }

    /** A player that isn't in the level, standing at the cell's origin; usable as placer and owner. */
    public Player makeMockPlayer(GameType mode) {
        Player player = new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
        };
        player.setGameMode(mode);
        player.setPos(absoluteVec(new Vec3(0.5, 1, 0.5)));
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertBlockState(BlockPos rel, Predicate<BlockState> predicate, Supplier<String> message) {
        if (!predicate.test(getBlockState(rel))) throw new GameTestAssertException(message.get() + " at " + rel);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos rel, Property<T> property, T expected) {
        BlockState state = getBlockState(rel);
        if (!state.hasProperty(property)) {
            throw new GameTestAssertException(state + " at " + rel + " has no property " + property.getName());
        }
        T actual = state.getValue(property);
        if (!actual.equals(expected)) {
            throw new GameTestAssertException("Expected property " + property.getName() + " to be " + expected + ", is " + actual + " at " + rel);
        }
    }

    /** Runs the task that many ticks from now; an assertion failing in it fails the test. */
    public void runAfterDelay(long ticks, Runnable task) {
        test.schedule(ticks, task);
    }

    public void succeed() {
        test.finish(true, "");
    }
}
