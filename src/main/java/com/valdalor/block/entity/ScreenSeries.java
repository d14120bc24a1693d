package com.valdalor.block.entity;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * One tracked entity's on-screen state and its rolling numeric history.
 */
public final class ScreenSeries {

    public String entityId;
    public String name = "";
    public String state = "";
    public String unit = "";
    public float latest = Float.NaN;
    // Filled oldest -> newest.
    private final float[] samples = new float[HaSensorScreenBlockEntity.GRAPH_POINTS];
    /**
     * Only samples[0..count) are valid, and count never exceeds 96.
     */
    private int count = 0;
    /**
     * MIN_VALUE means no point has been accepted since creation, clear or load, so the next
     * numeric reading is appended at once.
     */
    private long lastSampleTick = Long.MIN_VALUE;

    public ScreenSeries(String entityId) {
        this.entityId = entityId;
    }

    /** Number of filled points. */
    public int count() {
        return count;
    }

    /** A defensive oldest → newest copy of the filled points. */
    public float[] samples() {
        return Arrays.copyOf(samples, count);
    }

    /**
     * Numeric reading of an HA state: the float itself, or a handy mapping for the
     * common binary states so a light/switch gets a sensible 0/1 line. NaN otherwise.
     */
    public static float toNumber(String s) {
        if (s == null) return Float.NaN;
        try {
            float v = Float.parseFloat(s.trim());
            // Strings such as "NaN" or "Infinity" parse but are still reported as NaN.
            return Float.isFinite(v) ? v : Float.NaN;
        } catch (NumberFormatException ignored) {
            // Matching is on the trimmed, lower-cased text.
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "on", "open", "opening", "playing", "home", "detected", "heat", "cool", "cleaning" -> 1f;
                case "off", "closed", "closing", "idle", "paused", "not_home", "clear", "docked" -> 0f;
                default -> Float.NaN;
            };
        }
    }

    /** The state line, with the unit appended when {@code showUnit} is on and one exists. */
    public String displayValue(boolean showUnit) {
        if (showUnit && !unit.isEmpty()) return state + " " + unit;
        return state;
    }

    /**
     * Record one reading into the rolling window. A reading is appended only when the
     * tick has advanced by at least {@code minutesPerPoint} since the last accepted one;
     * {@link #latest} is updated regardless so the readout stays live. Returns whether a
     * point was appended (so the caller marks the block entity dirty).
     */
    public boolean record(String newState, long tick, double minutesPerPoint) {
        float v = toNumber(newState);
        // Set even to NaN, so a non-numeric state also clears the live readout.
        latest = v;
        if (Float.isNaN(v)) return false;
        // Example: 0.625 minutes per point is 0.625 * 60 * 20 = 750 ticks. The minimum is 1 tick.
        long minTicks = Math.max(1, (long) (minutesPerPoint * 60 * 20)); // 20 ticks per second
        if (count > 0 && lastSampleTick != Long.MIN_VALUE && tick - lastSampleTick < minTicks) {
            return false;
        }
        append(v);
        lastSampleTick = tick;
        return true;
    }

    private void append(float v) {
        // When the window is full, every point shifts left by one, so the newest point is always
        // at count - 1.
        if (count == samples.length) {
            // drop the oldest sample
            System.arraycopy(samples, 1, samples, 0, samples.length - 1);
            count--;
        }
        samples[count++] = v;
    }

    /**
     * Replace the rolling window with backend-provided history, taking the most recent
     * values that fit and dropping any NaN points among them. {@link #latest} stays live
     * (it's set by {@link #record}).
     */
    public void replaceHistory(float[] oldestFirst, long tick) {
        count = 0;
        // Example: 200 values start at index 104 and keep the last 96. Skipped NaNs can leave
        // fewer than 96 points.
        for (int i = Math.max(0, oldestFirst.length - samples.length); i < oldestFirst.length; i++) {
            if (Float.isNaN(oldestFirst[i])) continue; // skips instead of storing a bad value
            samples[count++] = oldestFirst[i];
        }
        // Treats the imported history as just sampled, so record waits a full interval before
        // appending.
        lastSampleTick = tick;
    }

    /** Clear the rolling window but keep name/state/unit/latest. */
    public void clearHistory() {
        count = 0;
        lastSampleTick = Long.MIN_VALUE;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("Id", entityId);
        t.putString("Name", name);
        t.putString("State", state);
        t.putString("Unit", unit);
        t.putFloat("Latest", latest);
        int[] bits = new int[count];
        // Raw int bits give an exact round trip for every float, NaN included.
        for (int i = 0; i < count; i++) bits[i] = Float.floatToIntBits(samples[i]);
        t.putIntArray("Samples", bits);
        return t;
    }

    public static ScreenSeries load(CompoundTag t) {
        ScreenSeries s = new ScreenSeries(t.getString("Id"));
        s.name = t.getString("Name");
        s.state = t.getString("State");
        s.unit = t.getString("Unit");
        s.latest = t.contains("Latest") ? t.getFloat("Latest") : Float.NaN;
        int[] bits = t.getIntArray("Samples");
        // Anything beyond the 96-point capacity is ignored, keeping the leading (oldest) entries.
        s.count = Math.min(bits.length, s.samples.length);
        for (int i = 0; i < s.count; i++) s.samples[i] = Float.intBitsToFloat(bits[i]);
        return s;
    }
}
