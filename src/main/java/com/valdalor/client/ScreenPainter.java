package com.valdalor.client;

import com.valdalor.block.entity.ScreenSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Flat-quad drawing helpers shared by every screen surface.
 *
 * <p>All surface geometry (grid, graph, markers, frames) is emitted as consistently wound flat
 * quads, with distinct depth offsets on the screen plane so the layers stack in a fixed order.
 */
final class ScreenPainter {
    /** Depth offsets of the flat-quad layers on the screen plane. */
    static final float Z_FILL = -0.020f;
    /**
     * Z_MARKER lies in front of Z_LINE, which lies in front of grid and fill. Z_LINE, Z_FRAME and
     * Z_ROW_DOT share one depth.
     */
    static final float Z_GRID = -0.015f;
    static final float Z_LINE = -0.010f;
    static final float Z_MARKER = -0.005f;
    static final float Z_FRAME = -0.010f;
    static final float Z_ROW_DOT = -0.010f;

    private static final int GRID_COLOR = 0x33FFFFFF;
    private static final int LABEL_COLOR = 0xFF9CA3AF;

    private ScreenPainter() {
    }

    /**
     * Emits one flat quad, ordering its vertices by signed area so every quad is wound the same
     * way regardless of the order the corners were given in.
     */
    static void quad(
            VertexConsumer c, Matrix4f pose, float z, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Twice the signed (shoelace) area. Example: (0,0),(1,0),(1,1),(0,1) gives 2, so the given
        // order is kept. A negative area reverses the order, and zero area keeps it.
        float area = x1 * y2 - x2 * y1 + x2 * y3 - x3 * y2 + x3 * y4 - x4 * y3 + x4 * y1 - x1 * y4;
        if (area >= 0.0f) {
            c.addVertex(pose, x1, y1, z).setColor(r, g, b, a);
            c.addVertex(pose, x2, y2, z).setColor(r, g, b, a);
            c.addVertex(pose, x3, y3, z).setColor(r, g, b, a);
            c.addVertex(pose, x4, y4, z).setColor(r, g, b, a);
        } else {
            c.addVertex(pose, x4, y4, z).setColor(r, g, b, a);
            c.addVertex(pose, x3, y3, z).setColor(r, g, b, a);
            c.addVertex(pose, x2, y2, z).setColor(r, g, b, a);
            c.addVertex(pose, x1, y1, z).setColor(r, g, b, a);
        }
    }

    /** Emits an axis-aligned rectangle as one flat quad (see {@link #quad}). */
    static void rect(
            VertexConsumer c, Matrix4f pose, float z, float x1, float y1, float x2, float y2, int argb) {
        // Corners are listed in order around the rectangle, so they always form a simple polygon
        // whichever corner is which.
        quad(c, pose, z, x1, y1, x2, y1, x2, y2, x1, y2, argb);
    }

    /** The shared {@code debugQuads()} fill buffer every surface quad draws into. */
    static VertexConsumer begin(MultiBufferSource buffers) {
        return buffers.getBuffer(RenderType.debugQuads());
    }

    /** Draws a translucent border of the given colour just inside a {@code w} x {@code h} surface. */
    static void frame(MultiBufferSource buffers, PoseStack poseStack, float w, float h, int rgb) {
        VertexConsumer c = begin(buffers);
        Matrix4f pose = poseStack.last().pose();
        // The alpha is forced to 0xAA. Any high byte already in rgb would be OR'd into it.
        int argb = 0xAA000000 | rgb;
        // Thickness is 2% of the shorter side, at least 0.008. Example: 1 x 0.5 gives 0.01. The
        // border is inset 0.01 from the edges.
        float t = Math.max(0.008f, Math.min(w, h) * 0.02f);
        float left = -w / 2.0f + 0.01f;
        float right = w / 2.0f - 0.01f;
        float bottom = -h / 2.0f + 0.01f;
        float top = h / 2.0f - 0.01f;
        rect(c, pose, Z_FRAME, left, top - t, right, top, argb);
        rect(c, pose, Z_FRAME, left, bottom, right, bottom + t, argb);
        // Side bars run only between the top and bottom strips, so the translucent corners are not
        // drawn twice.
        rect(c, pose, Z_FRAME, left, bottom + t, left + t, top - t, argb);
        rect(c, pose, Z_FRAME, right - t, bottom + t, right, top - t, argb);
    }

    /**
     * Draws one series into a plot rectangle spanning {@code x1}..{@code x2} horizontally and
     * {@code y2} tall from {@code y1}, scaled between the series' padded min and max. Style 1 draws
     * a bar per sample (the newest bar is white, the rest use the accent colour); any other style
     * draws a filled line graph with a white dot on the newest point.
     *
     * <p>When {@code labels} is true, 3 grid lines plus max/min numeral labels on the left are
     * drawn; the label scale grows with {@code growScale}, capped by the plot height.
     */
    static void series(
            MultiBufferSource buffers, PoseStack poseStack, Font font, float[] values,
            float x1, float x2, float y1, float y2, int rgb, int style, boolean labels, float growScale) {
        // Nothing is drawn for an empty series, a plot narrower than 0.02 or a plot shorter than
        // 0.01.
        if (values.length == 0 || x2 - x1 < 0.02f || y2 < 0.01f) {
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Bar charts (style 1) anchor at zero when every value is positive.
        if (style == ScreenSettings.STYLE_BARS && min > 0.0f) {
            min = 0.0f;
        }
        // A flat series gets max(0.5, 5% of |max|), which keeps max - min non-zero for the
        // divisions below. Otherwise the pad is 6% of the range. Examples: 10..20 becomes
        // 9.4..20.6, and a flat 3 becomes 2.5..3.5.
        float pad = (max - min) < 1.0e-4f ? Math.max(0.5f, Math.abs(max) * 0.05f) : (max - min) * 0.06f;
        // Bars anchored at zero keep zero exactly on the bottom edge.
        if (style != ScreenSettings.STYLE_BARS || min < 0.0f) {
            min -= pad;
        }
        max += pad;

        float plotLeft = x1;
        if (labels) {
            String maxLabel = formatNumber(max);
            String minLabel = formatNumber(min);
            float scale = 0.0075f * growScale;
            // Keep the labels within a fifth of the plot height.
            scale = Math.min(scale, y2 * 0.2f / font.lineHeight);
            float labelWidth = Math.max(font.width(maxLabel), font.width(minLabel)) * scale;
            // The plot is narrowed by the widest label plus 0.02. Labels end 0.012 left of the new
            // plot edge.
            plotLeft = x1 + labelWidth + 0.02f;
            drawLabel(buffers, poseStack, font, maxLabel, plotLeft - 0.012f, y1 + y2 - font.lineHeight * scale * 0.5f, scale);
            drawLabel(buffers, poseStack, font, minLabel, plotLeft - 0.012f, y1 + font.lineHeight * scale * 0.5f, scale);
        }

        VertexConsumer c = begin(buffers);
        Matrix4f pose = poseStack.last().pose();

        if (labels) {
            // Faint reference lines across just the plot area.
            for (int i = 0; i <= 2; i++) {
                float gy = y1 + y2 * i / 2.0f;
                rect(c, pose, Z_GRID, plotLeft, gy - 0.002f, x2, gy + 0.002f, GRID_COLOR);
            }
        }

        int n = values.length;
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            // A single sample is placed at the horizontal centre.
            xs[i] = n == 1 ? (plotLeft + x2) * 0.5f : plotLeft + (x2 - plotLeft) * i / (n - 1);
            ys[i] = y1 + (values[i] - min) / (max - min) * y2;
        }

        int fill = 0x55000000 | rgb;
        int line = 0xFF000000 | rgb;

        if (style == ScreenSettings.STYLE_BARS) {
            // Bars use slot centres rather than xs. Each bar is 78% of its slot wide.
            float slot = (x2 - plotLeft) / Math.max(1, n);
            float half = slot * 0.78f / 2.0f;
            // Bars grow from the zero line, so negative values extend downward from it.
            float zeroY = y1 + (0.0f - min) / (max - min) * y2;
            for (int i = 0; i < n; i++) {
                float cx = plotLeft + slot * (i + 0.5f);
                float topY = ys[i];
                // The newest bar is white and drawn in front of the others.
                int barColor = i == n - 1 ? 0xFFFFFFFF : line;
                float z = i == n - 1 ? Z_MARKER : Z_LINE;
                rect(c, pose, z, cx - half, Math.min(zeroY, topY), cx + half, Math.max(zeroY, topY), barColor);
            }
            return;
        }

        // Translucent fill under the curve.
        for (int i = 0; i + 1 < n; i++) {
            // Fills down to the plot's bottom edge y1, not to zero.
            quad(c, pose, Z_FILL, xs[i], y1, xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 1], y1, fill);
        }

        // Trace: a quad per segment, so the line keeps a visible width at a distance.
        float baseWidth = Math.max(0.006f, y2 * 0.025f);
        for (int i = 0; i + 1 < n; i++) {
            float dx = xs[i + 1] - xs[i];
            float dy = ys[i + 1] - ys[i];
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // Coincident points are skipped, which avoids dividing by a zero length.
            if (len < 1.0e-6f) {
                continue;
            }
            // (-dy, dx) is the segment's normal. It is scaled to half the width on each side.
            float offX = -dy / len * baseWidth / 2.0f;
            float offY = dx / len * baseWidth / 2.0f;
            quad(
                    c, pose, Z_LINE,
                    xs[i] + offX, ys[i] + offY, xs[i + 1] + offX, ys[i + 1] + offY,
                    xs[i + 1] - offX, ys[i + 1] - offY, xs[i] - offX, ys[i] - offY, line);
        }
        // Newest point: a white dot.
        float dot = baseWidth * 1.4f;
        rect(c, pose, Z_MARKER, xs[n - 1] - dot, ys[n - 1] - dot, xs[n - 1] + dot, ys[n - 1] + dot, 0xFFFFFFFF);
    }

    /** A numeral drawn right-aligned ending at {@code rightX}, vertically centred. */
    private static void drawLabel(
            MultiBufferSource buffers, PoseStack poseStack, Font font, String text, float rightX, float centerY, float scale) {
        poseStack.pushPose();
        poseStack.translate(rightX, centerY, 0.0);
        // Negative y scale flips the font's downward y to match the surface, whose y grows upward.
        poseStack.scale(scale, -scale, scale);
        font.drawInBatch(
                text, -font.width(text), -font.lineHeight / 2.0f, LABEL_COLOR, false, poseStack.last().pose(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    /**
     * Values of 100 or more are rounded to an integer: 123.6 gives "124". Smaller values keep one
     * decimal, and a trailing ".0" is dropped: 2.0 gives "2", 3.14 gives "3.1".
     */
    static String formatNumber(float value) {
        if (Math.abs(value) >= 100.0f) {
            return Integer.toString(Math.round(value));
        }
        // Locale.ROOT keeps "." as the separator, which the ".0" check relies on.
        String s = String.format(Locale.ROOT, "%.1f", value);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Returns {@code samples} (possibly empty) with {@code latest} appended as the newest point.
     */
    static float[] withLatest(float[] samples, float latest) {
        // Makes a new array one longer. The input is left unchanged, and empty samples yield just
        // the latest value.
        float[] values = Arrays.copyOf(samples, samples.length + 1);
        values[values.length - 1] = latest;
        return values;
    }

}
