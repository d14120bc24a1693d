package com.valdalor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRunner;
import org.junit.jupiter.api.Test;

/** J54: the first commit's own game tests, run on the host's game-test runner as the game-test server runs them. */
class BlockGameTests extends InGame {

    @Test
    void everyGameTestOfHaBlockTestsPasses() {
        GameTestRunner.Batch batch = call(() -> GameTestRunner.start(level(), new BlockPos(0, 100, 0)));
        await("the game tests", batch::isDone);
        List<GameTestRunner.Result> results = batch.results();
        assertEquals(11, results.size());
        List<String> failed = results.stream().filter(r -> !r.passed()).map(r -> r.name() + ": " + r.message()).toList();
        assertTrue(failed.isEmpty(), "failed: " + failed);
    }
}
