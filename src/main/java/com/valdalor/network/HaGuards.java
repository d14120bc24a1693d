package com.valdalor.network;

import com.valdalor.HaConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Abuse guards for block-entity-driven server actions: reach checks,
 * an allow-list of controller services, and rate limiters.
 */
public final class HaGuards {

    private HaGuards() {
    }

    /**
     * Resolves a block entity only if its position is within the configured
     * interaction range of the player. Returns {@code null} for positions that
     * are out of range, or when there is no block entity there.
     */
    @Nullable
    public static BlockEntity reachableBlockEntity(ServerPlayer player, BlockPos pos) {
        // Compares squared distances to the block centre (+0.5 on each axis). For example, a range
        // of 8 is compared against 64.
        double range = HaConfig.INTERACTION_RANGE_BLOCKS.get();
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                > range * range) {
            return null;
        }
        return player.level().getBlockEntity(pos);
    }

    /** Services a controller may call; anything else is rejected. */
    private static final Set<String> CONTROLLER_SERVICES = Set.of(
            "toggle", "turn_on", "turn_off", "open_cover", "close_cover", "stop_cover");

    public static boolean isAllowedControllerService(String service) {
        // Exact, case-sensitive match against the fixed set.
        return CONTROLLER_SERVICES.contains(service);
    }

    /**
     * Thread-safe token bucket: allows bursts up to {@code 2 * ratePerSecond}
     * (at least 1) and refills at {@code ratePerSecond}.
     */
    public static final class RateLimiter {

        /**
         * -1 means not yet used, so the first call starts with a full bucket.
         */
        private double tokens = -1;
        private long lastNanos;

        public synchronized boolean tryAcquire(double ratePerSecond) {
            long now = System.nanoTime();
            // Capacity follows the rate passed on each call. A rate of 5 gives 10. A rate of 0.25
            // gives 1.
            double capacity = Math.max(1.0, ratePerSecond * 2.0);
            if (tokens < 0) {
                tokens = capacity; // initial burst
            } else {
                // Refills by elapsed seconds times rate. For example, 0.2 s at 5 per second adds 1
                // token.
                tokens = Math.min(capacity, tokens + (now - lastNanos) / 1_000_000_000.0 * ratePerSecond);
            }
            lastNanos = now;
            if (tokens >= 1.0) {
                tokens -= 1.0;
                return true;
            }
            return false;
        }
    }

    /**
     * Minimum interval per key: at most one acquisition per
     * {@code 1 / perSecond} seconds for each key.
     */
    public static final class MinInterval {

        /**
         * One timestamp per key, kept until forget is called.
         */
        private final Map<Object, Long> last = new ConcurrentHashMap<>();

        public boolean tryAcquire(Object key, double perSecond) {
            long now = System.nanoTime();
            // For example, 4 per second gives a gap of 250,000,000 ns. A rate of 0 gives an
            // infinite gap, cast to Long.MAX_VALUE, so the key never acquires again until it is
            // forgotten.
            long minGap = (long) (1_000_000_000.0 / perSecond);
            Long prev = last.get(key);
            // Compares a difference of nanoTime values, which stays correct across counter
            // wraparound.
            if (prev != null && now - prev < minGap) {
                return false;
            }
            last.put(key, now);
            return true;
        }

        public void forget(Object key) {
            last.remove(key);
        }
    }
}
