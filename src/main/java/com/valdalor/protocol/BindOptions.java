package com.valdalor.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Per-bind options edited on the bind screen: the sensor analog range and whether the bind uses
 * its own presence.
 */
public record BindOptions(
        double min,
        double max,
        boolean useOwnPresence) {

    public static final BindOptions DEFAULT = new BindOptions(0.0, 100.0, false);

    /**
     * Wire order is min, max, useOwnPresence. The decoder depends on left-to-right argument
     * evaluation, so writer and reader must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, BindOptions> STREAM_CODEC =
            StreamCodec.of(
                    (buf, o) -> {
                        buf.writeDouble(o.min);
                        buf.writeDouble(o.max);
                        buf.writeBoolean(o.useOwnPresence);
                    },
                    buf -> new BindOptions(buf.readDouble(), buf.readDouble(), buf.readBoolean()));

    /** Non-finite range values fall back to {@link #DEFAULT}'s; otherwise min/max are taken as sent. */
    public BindOptions sanitized() {
        boolean ok = Double.isFinite(min) && Double.isFinite(max);
        // Both bounds reset together even if only one is bad, e.g. (5, NaN) becomes (0, 100);
        // useOwnPresence is kept.
        return ok ? this : new BindOptions(DEFAULT.min, DEFAULT.max, useOwnPresence);
    }
}
