/*
 * Holds one screen's display options as flags, scale percentages, palette and table indexes, and
 * an alert threshold. The decoder, every withX copy, load and loadLegacy all end in sanitized(),
 * so values from those paths sit inside the ranges the lookup tables allow. load fills any missing
 * key from DEFAULT, while loadLegacy reads only the name, scale and graph-flag keys. isAlert and
 * graphMinutesPerPoint turn the stored indexes and threshold into rendering decisions.
 */
package com.valdalor.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The user-editable, per-screen display settings. Immutable; the {@code withX} methods
 * return a new copy. NBT-persisted with every field optional so older saves keep loading;
 * {@link #loadLegacy} handles the first-generation key names.
 */
public record ScreenSettings(
        // --- what's shown ---
        boolean showName,
        int nameScalePercent,
        int valueScalePercent,
        boolean showUnit,
        // --- text color/alignment/frame ---
        int textColor,
        int align,
        boolean frame,
        // --- the graph ---
        boolean showGraph,
        int graphStyle,
        int graphRange,
        int graphColor,
        // --- alert (above/below an absolute value) ---
        int alertMode,
        float alertValue) {

    /** The user-scale range, stored as a percent. */
    public static final int MIN_SCALE_PERCENT = 10;
    /**
     * sanitized clamps both scale percentages into this range; for example 5 becomes 10 and 2000
     * becomes 1000.
     */
    public static final int MAX_SCALE_PERCENT = 1000;

    // Palette for text and graph colors, indexed by the color settings.
    public static final int[] COLORS = {
            0xF4F7FF, 0x22D3EE, 0x4ADE80, 0xFACC15, 0xFB923C, 0xEF4444, 0xA855F7, 0x9CA3AF
    };
    /**
     * Parallel to COLORS by index, eight entries each; textColor and graphColor are clamped to
     * 0..COLORS.length - 1 to index them.
     */
    public static final String[] COLOR_KEYS = {"white", "cyan", "green", "yellow", "orange", "red", "violet", "grey"};
    /**
     * Same value as COLORS[5].
     */
    public static final int ALERT_COLOR = 0xEF4444;

    /**
     * sanitized clamps align to 0..2, exactly these three values.
     */
    public static final int ALIGN_CENTER = 0, ALIGN_LEFT = 1, ALIGN_RIGHT = 2;
    /**
     * graphStyle is clamped to 0..1.
     */
    public static final int STYLE_LINE = 0, STYLE_BARS = 1;
    // Graph window in minutes: 15 min, 1 h, 6 h, 24 h.
    public static final int[] GRAPH_RANGE_MINUTES = {15, 60, 360, 1440};
    /**
     * alertMode is clamped to 0..2; isAlert treats every value other than ABOVE and BELOW as off.
     */
    public static final int ALERT_OFF = 0, ALERT_ABOVE = 1, ALERT_BELOW = 2;

    /**
     * Defaults to text color index 0, graph range index 1 (60 minutes), graph color index 1, graph
     * hidden and alert off.
     */
    public static final ScreenSettings DEFAULT = new ScreenSettings(
            true, 100, 100, true,
            0, ALIGN_CENTER, false,
            false, STYLE_LINE, 1, 1,
            ALERT_OFF, 0f);

    /** Network form of the whole settings block. */
    public static final StreamCodec<FriendlyByteBuf, ScreenSettings> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                // The write order must match the decoder's read order field by field; a new field
                // has to be added to both sides in the same position.
                buf.writeBoolean(s.showName);
                buf.writeVarInt(s.nameScalePercent);
                buf.writeVarInt(s.valueScalePercent);
                buf.writeBoolean(s.showUnit);
                // Byte fields send only the low 8 bits and readByte returns a signed value, so an
                // out-of-range 200 arrives as -56 and sanitized clamps it to 0.
                buf.writeByte(s.textColor);
                buf.writeByte(s.align);
                buf.writeBoolean(s.frame);
                buf.writeBoolean(s.showGraph);
                buf.writeByte(s.graphStyle);
                buf.writeByte(s.graphRange);
                buf.writeByte(s.graphColor);
                buf.writeByte(s.alertMode);
                // The float is sent as is; the decoder's sanitized step replaces NaN or infinity
                // with 0.
                buf.writeFloat(s.alertValue);
            },
            buf -> new ScreenSettings(
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                    buf.readByte(), buf.readByte(), buf.readBoolean(),
                    buf.readBoolean(), buf.readByte(), buf.readByte(), buf.readByte(),
                    buf.readByte(), buf.readFloat())
                    .sanitized()
    );

    /** Clamp fields into their legal ranges (shared by the codec, setters and load). */
    public ScreenSettings sanitized() {
        // The booleans pass through unchanged; every int is clamped, and a non-finite alertValue
        // becomes 0.
        return new ScreenSettings(
                showName,
                clamp(nameScalePercent, MIN_SCALE_PERCENT, MAX_SCALE_PERCENT),
                clamp(valueScalePercent, MIN_SCALE_PERCENT, MAX_SCALE_PERCENT),
                showUnit,
                clamp(textColor, 0, COLORS.length - 1),
                clamp(align, 0, 2),
                frame,
                showGraph,
                clamp(graphStyle, 0, 1),
                clamp(graphRange, 0, GRAPH_RANGE_MINUTES.length - 1),
                clamp(graphColor, 0, COLORS.length - 1),
                clamp(alertMode, 0, 2),
                Float.isFinite(alertValue) ? alertValue : 0f);
    }

    /** True when {@code v} breaches the alert. */
    public boolean isAlert(float v) {
        // The comparisons are strict, so a value equal to the threshold does not alert, and a NaN
        // reading never alerts.
        return switch (alertMode) {
            case ALERT_ABOVE -> v > alertValue;
            case ALERT_BELOW -> v < alertValue;
            default -> false;
        };
    }

    /** Minutes per graph point for the chosen range across the fixed 96-point ring. */
    public double graphMinutesPerPoint() {
        // Relies on graphRange already being clamped; example: index 2 spreads 360 minutes over
        // GRAPH_POINTS points.
        return GRAPH_RANGE_MINUTES[graphRange] / (double) HaSensorScreenBlockEntity.GRAPH_POINTS;
    }

    public ScreenSettings withShowName(boolean v) {
        return new ScreenSettings(v, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withNameScale(int v) {
        return new ScreenSettings(showName, v, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withValueScale(int v) {
        return new ScreenSettings(showName, nameScalePercent, v, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withShowUnit(boolean v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, v, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    /**
     * Each with method re-sanitizes the copy, so withTextColor(99) stores 7.
     */
    public ScreenSettings withTextColor(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, v, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withAlign(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, v, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withFrame(boolean v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, v, showGraph, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withShowGraph(boolean v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, v, graphStyle, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withGraphStyle(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, v, graphRange, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withGraphRange(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, v, graphColor, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withGraphColor(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, v, alertMode, alertValue).sanitized();
    }

    public ScreenSettings withAlertMode(int v) {
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, v, alertValue).sanitized();
    }

    public ScreenSettings withAlertValue(float v) {
        // withAlertValue(NaN) stores 0.
        return new ScreenSettings(showName, nameScalePercent, valueScalePercent, showUnit, textColor, align, frame, showGraph, graphStyle, graphRange, graphColor, alertMode, v).sanitized();
    }

    /**
     * Every field is written under the keys load reads, so a save-then-load round trip keeps all
     * values.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putBoolean("ShowName", showName);
        t.putInt("NameScale", nameScalePercent);
        t.putInt("ValueScale", valueScalePercent);
        t.putBoolean("ShowUnit", showUnit);
        t.putInt("TextColor", textColor);
        t.putInt("Align", align);
        t.putBoolean("Frame", frame);
        t.putBoolean("ShowGraph", showGraph);
        t.putInt("GraphStyle", graphStyle);
        t.putInt("GraphRange", graphRange);
        t.putInt("GraphColor", graphColor);
        t.putInt("AlertMode", alertMode);
        t.putFloat("AlertValue", alertValue);
        return t;
    }

    public static ScreenSettings load(CompoundTag t) {
        // Each missing key falls back to the DEFAULT value, so a partial tag still yields a full,
        // sanitized record.
        ScreenSettings d = DEFAULT;
        return new ScreenSettings(
                t.contains("ShowName") ? t.getBoolean("ShowName") : d.showName,
                t.contains("NameScale") ? t.getInt("NameScale") : d.nameScalePercent,
                t.contains("ValueScale") ? t.getInt("ValueScale") : d.valueScalePercent,
                t.contains("ShowUnit") ? t.getBoolean("ShowUnit") : d.showUnit,
                t.contains("TextColor") ? t.getInt("TextColor") : d.textColor,
                t.contains("Align") ? t.getInt("Align") : d.align,
                t.contains("Frame") ? t.getBoolean("Frame") : d.frame,
                t.contains("ShowGraph") ? t.getBoolean("ShowGraph") : d.showGraph,
                t.contains("GraphStyle") ? t.getInt("GraphStyle") : d.graphStyle,
                t.contains("GraphRange") ? t.getInt("GraphRange") : d.graphRange,
                t.contains("GraphColor") ? t.getInt("GraphColor") : d.graphColor,
                t.contains("AlertMode") ? t.getInt("AlertMode") : d.alertMode,
                t.contains("AlertValue") ? t.getFloat("AlertValue") : d.alertValue).sanitized();
    }

    /** Reads the older settings keys (NameScalePercent / ValueScalePercent / ShowGraph). */
    public static ScreenSettings loadLegacy(CompoundTag t) {
        // ShowName counts as true when absent, while ShowGraph reads as false when absent because
        // getBoolean returns false for a missing key; every other field takes its DEFAULT value.
        ScreenSettings d = DEFAULT;
        return new ScreenSettings(
                !t.contains("ShowName") || t.getBoolean("ShowName"),
                t.contains("NameScalePercent") ? t.getInt("NameScalePercent") : 100,
                t.contains("ValueScalePercent") ? t.getInt("ValueScalePercent") : 100,
                d.showUnit,
                d.textColor,
                d.align,
                d.frame,
                t.getBoolean("ShowGraph"),
                d.graphStyle,
                d.graphRange,
                d.graphColor,
                d.alertMode,
                d.alertValue).sanitized();
    }

    private static int clamp(int v, int lo, int hi) {
        // Callers always pass lo <= hi, so the result lies in lo..hi.
        return Math.max(lo, Math.min(hi, v));
    }
}
