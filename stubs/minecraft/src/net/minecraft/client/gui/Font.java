// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * A 9-pixel-high font with plain glyph widths. Nothing is drawn here: every string drawn with it (directly or
 * through GuiGraphics) is kept until the next frame starts, so a run can read what a screen or a block face shows.
 */
public class Font {
    public final int lineHeight = 9;
    private final List<String> drawn = new ArrayList<>();
    private final List<Integer> drawnColors = new ArrayList<>();

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    public int width(FormattedCharSequence text) {
        return text instanceof Line line ? width(line.text) : 0;
    }

    /** Word-wraps the text into lines no wider than maxWidth (a longer word is cut). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                }
                for (char c : word.toCharArray()) {
                    if (!line.isEmpty() && width(line.toString() + c) > maxWidth) {
                        lines.add(new Line(line.toString()));
                        line.setLength(0);
                    }
                    line.append(c);
                }
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                           DisplayMode mode, int backgroundColor, int packedLight) {
        record(text, color);
        return (int) x + width(text);
    }

    /** Stand-in addition: the strings drawn since the current frame started, in drawing order. */
    public synchronized List<String> drawnText() {
        return List.copyOf(drawn);
    }

    /** Stand-in addition: the colour (ARGB) each string of drawnText() was drawn with, in the same order. */
    public synchronized List<Integer> drawnColors() {
        return List.copyOf(drawnColors);
    }

    /** Stand-in addition: Minecraft.renderFrame calls this when a frame starts. */
    public synchronized void clearDrawnText() {
        drawn.clear();
        drawnColors.clear();
    }

    /** Stand-in addition: keeps one drawn string and its colour (empty ones draw nothing). */
    public synchronized void record(String text, int color) {
        if (!text.isEmpty()) {
            drawn.add(text);
            drawnColors.add(color);
        }
    }

    static String text(FormattedCharSequence text) {
        return text instanceof Line line ? line.text : "";
    }

    private static int charWidth(char c) {
        if (c == ' ' || "It[]".indexOf(c) >= 0) {
            return 4;
        }
        if ("!',.:;i|".indexOf(c) >= 0) {
            return 2;
        }
        if ("l`".indexOf(c) >= 0) {
            return 3;
        }
        return "\"()*<>fk{}".indexOf(c) >= 0 ? 5 : 6;
    }

    private record Line(String text) implements FormattedCharSequence {
    }

    public enum DisplayMode { POLYGON_OFFSET }
}
