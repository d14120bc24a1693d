/*
 * Holds one entity's id, domain, display name, state and raw attribute map, and reads light and
 * media details from those attributes. Each reader falls back to a fixed value when its attribute
 * is missing or not a number: a light with no color-mode list counts as dimmable but not colored,
 * brightness defaults to 100 and volume to 50. Color-mode checks work on the value's string form,
 * so a list and plain text both match.
 */
package com.valdalor.protocol;

import java.util.Locale;
import java.util.Map;

public record HaEntity(
        String entityId,
        String domain,        // e.g. "light", "switch", "climate", "cover", "sensor"
        String friendlyName,
        String state,
        Map<String, Object> attributes) {

    /**
     * Cuts at the first dot, e.g. "light.kitchen" gives "light"; an id with no dot is returned
     * whole.
     */
    public static String domainOf(String entityId) {
        int dot = entityId.indexOf('.');
        return dot < 0 ? entityId : entityId.substring(0, dot);
    }

    /**
     * Only a mode list that reads exactly ["onoff"] or [onoff] once whitespace is removed counts
     * as not dimmable; "[onoff, brightness]" is still dimmable.
     */
    public boolean isDimmableLight() {
        if (!"light".equals(domain)) return false;
        Object modes = attributes.get("supported_color_modes");
        if (modes == null) return true;
        String normalized = modes.toString().replaceAll("\\s", "");
        return !normalized.equals("[\"onoff\"]") && !normalized.equals("[onoff]");
    }

    public boolean supportsColor() {
        if (!"light".equals(domain)) return false;
        Object modes = attributes.get("supported_color_modes");
        if (modes == null) return false;
        // Whitespace is stripped so both quoted and unquoted list text match.
        String normalized = modes.toString().toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        // Substring checks on the stringified modes, so "rgb" also matches "rgbw". hs and xy need
        // a quote, bracket or comma on each side.
        return normalized.contains("rgb") || normalized.matches(".*[\"\\[,](hs|xy)[\"\\],].*");
    }

    /**
     * Plain substring test, so any mode text containing color_temp in any case counts.
     */
    public boolean supportsColorTemp() {
        if (!"light".equals(domain)) return false;
        Object modes = attributes.get("supported_color_modes");
        if (modes == null) return false;
        return modes.toString().toLowerCase(Locale.ROOT).contains("color_temp");
    }

    public int brightnessPct() {
        Object raw = attributes.get("brightness");
        // Scales the 0–255 brightness to a percent and rounds, e.g. 128 gives 50.2 and then 50;
        // values outside 0–255 are not clamped.
        if (raw instanceof Number number) return Math.round(number.floatValue() / 255f * 100f);
        return 100;
    }

    public int volumePct() {
        Object raw = attributes.get("volume_level");
        // volume_level runs 0.0–1.0, e.g. 0.375 gives 37.5, which Math.round turns into 38.
        if (raw instanceof Number number) return Math.round(number.floatValue() * 100f);
        return 50;
    }

    public String mediaTitle() {
        Object raw = attributes.get("media_title");
        return raw != null ? raw.toString() : "";
    }
}
