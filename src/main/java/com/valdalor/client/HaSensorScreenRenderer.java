package com.valdalor.client;

import com.valdalor.block.entity.HaSensorScreenBlockEntity;
import com.valdalor.block.entity.ScreenSeries;
import com.valdalor.block.entity.ScreenSettings;
import com.valdalor.protocol.HaMsg;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;

/**
 * Draws sensor screens (text, optional live graph, stacked rows or a camera
 * image), mounted on the face the block was placed on.
 * <p>Text is drawn with 2D GUI glyphs, scaled to fit the panel; a graph is
 * drawn in its own band when the screen's settings have it enabled.
 * <p>Multi-block <b>groups</b> suppress rendering for every absorbed block (see
 * {@code ScreenGroups}); the anchor renders one screen spanning the whole group.
 * Solo blocks go through the same path as a 1x1 group.
 */
public class HaSensorScreenRenderer implements BlockEntityRenderer<HaSensorScreenBlockEntity> {

    /**
     * This cap is multiplied by Area.growth, so large group screens allow bigger text.
     */
    private static final float MAX_TEXT_SCALE = 0.014F;
    private static final float MIN_TEXT_SCALE = 0.004F;
    /** Absolute floor/ceiling for any per-part size override. */
    private static final float ABSOLUTE_MIN_SCALE = 0.0003F;
    private static final float ABSOLUTE_MAX_SCALE = 0.6F;
    /**
     * Text fills at most 85% of the available width and height.
     */
    private static final float FIT_MARGIN = 0.85F;
    /**
     * Drawing is pushed this far off the panel face so text, frame and image do not sit flush with
     * the block surface.
     */
    private static final float SURFACE_EPSILON = 0.06F;
    // Wall screen panel in a local frame where the block is 0..1.
    private static final float WALL_SCREEN_WIDTH = 0.875F;
    private static final float WALL_SCREEN_HEIGHT = 0.75F;
    private static final float WALL_FRONT_Z = 0.90625F;
    private static final float WALL_CENTER_Y = 0.5F;
    // Floor screen panel in the same local frame.
    private static final float FLOOR_SCREEN_WIDTH = 0.875F;
    private static final float FLOOR_SCREEN_HEIGHT = 0.5625F;
    private static final float FLOOR_FRONT_Z = 0.4375F;
    private static final float FLOOR_CENTER_Y = 0.65625F;
    // Vertical split of a single screen that shows a graph.
    private static final float TEXT_BAND_FRACTION = 0.38F;
    private static final float GRAPH_BAND_FRACTION = 0.54F;
    private static final float GRAPH_BOTTOM_MARGIN = 0.04F;

    private final Font font;

    public HaSensorScreenRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(HaSensorScreenBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        AttachFace face = state.hasProperty(BlockStateProperties.ATTACH_FACE)
                ? state.getValue(BlockStateProperties.ATTACH_FACE) : AttachFace.FLOOR;
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;

        // Multi-block GROUPS: absorbed members draw nothing; the anchor draws ONE
        // spanning screen across the union - see ScreenGroups. Solo blocks compute
        // to a 1x1 span.
        HaSensorScreenBlockEntity.ScreenSpan span = ScreenGroups.spanOf(be, facing, face);
        if (span.absorbed) {
            return;
        }

        boolean wall = face == AttachFace.WALL;
        // The span's extents along the facing frame's right/up are added to the
        // single-block panel size.
        float offRight = span.maxRight - span.minRight;
        float offUp = span.maxUp - span.minUp;
        float baseWidth = wall ? WALL_SCREEN_WIDTH : FLOOR_SCREEN_WIDTH;
        float baseHeight = wall ? WALL_SCREEN_HEIGHT : FLOOR_SCREEN_HEIGHT;
        // Growth is the larger panel side, never below 1. A 1x1 wall panel of 0.875 x 0.75 gets
        // growth 1. A three-block-wide wall group is 2.875 wide, so growth is 2.875 and the text
        // cap rises to about 0.040.
        Area area = new Area(baseWidth + offRight, baseHeight + offUp,
                Math.max(1.0F, Math.max(baseWidth + offRight, baseHeight + offUp)));
        ScreenSettings settings = be.getSettings();

        pose.pushPose();
        // Moving to the block centre first makes the facing rotation pivot around the centre, not
        // a corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        // Local frame: +X right, +Y up, front = the side the block faces.
        float centerY = wall ? WALL_CENTER_Y : FLOOR_CENTER_Y;
        float frontZ = wall ? WALL_FRONT_Z : FLOOR_FRONT_Z;
        // X shifts to the span's midpoint. A span from minRight 0 to maxRight 2 moves the panel
        // one block right, so it is centred on all three blocks.
        pose.translate((span.minRight + span.maxRight) / 2.0, centerY - 0.5 + (span.minUp + span.maxUp) / 2.0,
                0.5F - frontZ + SURFACE_EPSILON);

        // The frame is drawn before the content branch, so it still shows when renderSingle
        // returns early with no text.
        if (settings.frame()) {
            ScreenPainter.frame(bufferSource, pose, area.width(), area.height(),
                    ScreenSettings.COLORS[settings.textColor()]);
        }

        // Camera wins over series. Two or more series use rows, and zero or one series use the
        // single layout.
        if (be.isCamera()) {
            renderCamera(be, settings, pose, bufferSource, area);
        } else if (be.getSeries().size() > 1) {
            renderRows(be, settings, pose, bufferSource, area);
        } else {
            renderSingle(be, settings, pose, bufferSource, area);
        }

        // This pops the pose that renderSingle's band translate was applied to, so that shift
        // never leaks out.
        pose.popPose();
    }

    /**
     * The single-entity screen: one or two text lines, an optional graph below
     * them and alert recoloring of the value.
     */
    private void renderSingle(HaSensorScreenBlockEntity be, ScreenSettings settings,
                              PoseStack pose, MultiBufferSource bufferSource, Area area) {
        String rawLine1 = be.getDisplayLine1();
        if (rawLine1 == null) {
            return;
        }
        String line1 = HaMsg.resolve(rawLine1).getString();
        String line2 = be.getDisplayLine2();
        ScreenSeries primary = be.primary();
        // A NaN latest value means no reading yet, so there is neither graph nor alert.
        boolean hasGraph = primary != null && settings.showGraph() && !Float.isNaN(primary.latest);
        int textRgb = ScreenSettings.COLORS[settings.textColor()];
        boolean alert = primary != null && !Float.isNaN(primary.latest) && settings.isAlert(primary.latest);
        int valueRgb = alert ? ScreenSettings.ALERT_COLOR : textRgb;

        float textRegionHeight = hasGraph ? area.height() * TEXT_BAND_FRACTION : area.height();
        float textScale = fitTextScale(line1, line2, area.width(), textRegionHeight,
                MAX_TEXT_SCALE * area.growth());
        int lineHeight = this.font.lineHeight;
        float totalHeight = line2 != null ? lineHeight * 2.0F : lineHeight;
        // Lines are placed from the top of the block, so the block is centred on y = 0. Two lines
        // at scale s put line 1's top at lineHeight * s and line 2's top at 0.
        float topLine1 = (totalHeight / 2.0F) * textScale;
        float topLine2 = topLine1 - lineHeight * textScale;

        if (hasGraph) {
            float graphHeight = area.height() * GRAPH_BAND_FRACTION;
            float graphBottom = -area.height() / 2.0F + area.height() * GRAPH_BOTTOM_MARGIN;
            float inset = area.width() * 0.05F;
            ScreenPainter.series(bufferSource, pose, this.font,
                    ScreenPainter.withLatest(primary.samples(), primary.latest),
                    -area.width() / 2.0F + inset, area.width() / 2.0F - inset,
                    graphBottom, graphHeight, alert ? ScreenSettings.ALERT_COLOR : ScreenSettings.COLORS[settings.graphColor()],
                    settings.graphStyle(),
                    true, area.growth());
            // Centre the text block in the band above the graph.
            pose.translate(0.0, (area.height() - textRegionHeight) / 2.0F, 0.0);
        }

        // With the name hidden, line 1 is the value and takes the value colour.
        boolean valueIsLine1 = !settings.showName();
        // Percent overrides apply after fitting, so a part can outgrow the fit. scaled() clamps
        // only to the absolute limits.
        float line1Scale = scaled(textScale, be.getLine1ScalePercent());
        drawText(pose, bufferSource, line1, 0.0F, topLine1, line1Scale,
                valueIsLine1 ? valueRgb : textRgb, settings.align(), area.width());
        if (line2 != null) {
            drawText(pose, bufferSource, line2, 0.0F, topLine2, scaled(textScale, be.getLine2ScalePercent()),
                    valueRgb, settings.align(), area.width());
        }
    }

    /**
     * The stacked-rows screen: one row per series, each with a color dot,
     * name (left), value (right) and - when the screen's graph option is on - a
     * per-series graph in the right portion of the row.
     */
    private void renderRows(HaSensorScreenBlockEntity be, ScreenSettings settings,
                            PoseStack pose, MultiBufferSource bufferSource, Area area) {
        List<ScreenSeries> rows = be.getSeries();
        int rowCount = rows.size();
        // The caller only routes here with more than one series, so rowCount is never zero.
        float rowHeight = area.height() / rowCount;
        float inset = area.width() * 0.04F;
        float left = -area.width() / 2.0F + inset;
        float right = area.width() / 2.0F - inset;
        int textRgb = ScreenSettings.COLORS[settings.textColor()];
        boolean graphOn = settings.showGraph();

        // Draw from the top row down.
        for (int i = 0; i < rowCount; i++) {
            ScreenSeries row = rows.get(i);
            // Row 0 is the top row. Its centre is half a row below the top edge.
            float rowCenterY = area.height() / 2.0F - rowHeight * (i + 0.5F);
            // Row colours start at the chosen graph colour and wrap around the palette.
            int colorRgb = ScreenSettings.COLORS[(settings.graphColor() + i) % ScreenSettings.COLORS.length];
            // Color dot.
            float dot = rowHeight * 0.16F;
            VertexConsumer dotConsumer = ScreenPainter.begin(bufferSource);
            ScreenPainter.rect(dotConsumer, pose.last().pose(), ScreenPainter.Z_ROW_DOT,
                    left, rowCenterY - dot, left + dot * 2.0F, rowCenterY + dot, 0xFF000000 | colorRgb);

            String name = row.name.isEmpty() ? row.entityId : row.name;
            String value = row.displayValue(settings.showUnit());
            boolean showName = settings.showName();
            // Only the first row can turn red for an alert.
            boolean alert = i == 0 && !Float.isNaN(row.latest) && settings.isAlert(row.latest);
            int nameRgb = textRgb;
            int valueRgb = alert ? ScreenSettings.ALERT_COLOR : textRgb;

            float textLeft = left + dot * 2.0F + inset * 0.6F;
            // Text region width: with graphs on, 62% of the row; without, the full row.
            float textRegionWidth = (right - textLeft) * (graphOn ? 0.62F : 1.0F);
            // Base scale fits name + value into the region; the name and value
            // then apply their own size percentages.
            int nameW = showName ? this.font.width(name) : 0;
            int valueW = this.font.width(value);
            // The 6 glyph-pixel gap separates name and value. The floor of 1 avoids dividing by
            // zero when both strings are empty.
            float scaleX = textRegionWidth / Math.max(1, nameW + valueW + (showName ? 6 : 0));
            // Text height is capped at half the row height.
            float scaleY = (rowHeight * 0.5F) / this.font.lineHeight;
            float base = Math.max(0.002F, Math.min(Math.min(scaleX, scaleY), MAX_TEXT_SCALE * area.growth()));
            float nameScale = scaled(base, settings.nameScalePercent());
            float valueScale = scaled(base, settings.valueScalePercent());
            if (showName) {
                // Align 1 with region width 0 starts the name exactly at textLeft.
                drawText(pose, bufferSource, name, textLeft,
                        rowCenterY + this.font.lineHeight * nameScale / 2.0F, nameScale,
                        nameRgb, ScreenSettings.ALIGN_LEFT, 0.0F);
            }
            // Value is anchored at the text region's right edge (before the graph
            // lane) when graphs are on, otherwise at the row's right edge.
            // Right-aligned so differing lengths stay square.
            float regionRight = graphOn ? textLeft + textRegionWidth : right;
            // Align 2 with region width 0 makes the value end exactly at regionRight.
            drawText(pose, bufferSource, value, regionRight,
                    rowCenterY + this.font.lineHeight * valueScale / 2.0F, valueScale,
                    valueRgb, ScreenSettings.ALIGN_RIGHT, 0.0F);

            // Graph lane: the right portion of the row.
            if (graphOn && row.count() > 0 && !Float.isNaN(row.latest)) {
                float graphLeft = textLeft + textRegionWidth + inset * 0.5F;
                ScreenPainter.series(bufferSource, pose, this.font,
                        ScreenPainter.withLatest(row.samples(), row.latest),
                        graphLeft, right,
                        rowCenterY - rowHeight * 0.30F, rowHeight * 0.60F,
                        alert ? ScreenSettings.ALERT_COLOR : colorRgb, settings.graphStyle(),
                        false, area.growth());
            }
        }
    }

    /**
     * The camera screen: a client-side texture (HaScreenImages) fitted into the
     * panel. Until an image is available it shows the camera name and a loading note.
     */
    private void renderCamera(HaSensorScreenBlockEntity be, ScreenSettings settings,
                              PoseStack pose, MultiBufferSource bufferSource, Area area) {
        HaScreenImages.Image image = HaScreenImages.get(be.getBlockPos());
        if (image == null) {
            // Loading: show the name rather than a blank panel.
            ScreenSeries primary = be.primary();
            String name = primary != null && !primary.name.isEmpty() ? primary.name : be.getBoundEntityId();
            float scale = fitTextScale(name, "Loading camera...", area.width(), area.height(),
                    MAX_TEXT_SCALE * area.growth());
            int rgb = ScreenSettings.COLORS[settings.textColor()];
            drawText(pose, bufferSource, name, 0.0F, this.font.lineHeight * scale, scale, rgb,
                    ScreenSettings.ALIGN_CENTER, area.width());
            drawText(pose, bufferSource, "Loading camera...", 0.0F, 0.0F, scale, 0x9CA3AF,
                    ScreenSettings.ALIGN_CENTER, area.width());
            return;
        }
        // Fit inside the panel, keeping the image's aspect ratio.
        float imageAspect = (float) image.width / image.height;
        float drawWidth = area.width();
        // The image first fills the width and is shrunk only if too tall. A 16:9 image on a 0.875
        // x 0.75 panel is 0.492 high. A square image becomes 0.75 x 0.75.
        float drawHeight = drawWidth / imageAspect;
        if (drawHeight > area.height()) {
            drawHeight = area.height();
            drawWidth = drawHeight * imageAspect;
        }
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(image.location));
        Matrix4f matrix = pose.last().pose();
        PoseStack.Pose poseLast = pose.last();
        float x0 = -drawWidth / 2.0F, x1 = drawWidth / 2.0F;
        float y0 = -drawHeight / 2.0F, y1 = drawHeight / 2.0F;
        // Fully lit: the camera image is not shaded by the world.
        vertex(consumer, matrix, poseLast, x0, y0, 0.0F, 1.0F);
        vertex(consumer, matrix, poseLast, x1, y0, 1.0F, 1.0F);
        vertex(consumer, matrix, poseLast, x1, y1, 1.0F, 0.0F);
        vertex(consumer, matrix, poseLast, x0, y1, 0.0F, 0.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               PoseStack.Pose pose, float x, float y, float u, float v) {
        consumer.addVertex(matrix, x, y, 0.0F).setColor(255, 255, 255, 255)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /** A resolved label area: width/height in blocks plus a growth factor that
     *  raises the text-size cap for larger areas. */
    private record Area(float width, float height, float growth) {}

    /**
     * Applies a per-part percent (100 = auto-fit) to the auto-fit base scale,
     * clamped to the absolute min/max scale.
     */
    private static float scaled(float baseScale, int percent) {
        // 100 keeps the base, so base 0.01 at 150% gives 0.015 before clamping.
        return Mth.clamp(baseScale * (percent / 100.0F), ABSOLUTE_MIN_SCALE, ABSOLUTE_MAX_SCALE);
    }

    private void drawText(PoseStack pose, MultiBufferSource bufferSource, String text,
                          float centerX, float topY, float scale, int rgb, int align, float regionWidth) {
        pose.pushPose();
        pose.translate(centerX, topY, 0.0);
        // Y is negated because glyphs are laid out with y growing downward.
        pose.scale(scale, -scale, scale);
        float textWidth = this.font.width(text);
        float startX;
        switch (align) {
            // Offsets are divided by scale to convert from blocks into glyph units. Width 0.875 at
            // scale 0.01 starts left-aligned text 41.1 units left of centre, inside 94% of the
            // half-width.
            case ScreenSettings.ALIGN_LEFT -> startX = regionWidth > 0 ? -(regionWidth / 2.0F) * 0.94F / scale : 0.0F;
            case ScreenSettings.ALIGN_RIGHT -> startX = regionWidth > 0 ? (regionWidth / 2.0F) * 0.94F / scale - textWidth : -textWidth;
            default -> startX = -textWidth / 2.0F;
        }
        this.font.drawInBatch(text, startX, 0.0F, 0xFF000000 | rgb, false,
                pose.last().pose(), bufferSource, Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Picks the largest scale (within bounds) at which the widest line fits the
     * given width minus margins and the one or two lines fit the given height
     * (the full screen, or just the text band above a graph). Never goes below
     * MIN_TEXT_SCALE.
     */
    private float fitTextScale(String line1, String line2, float width, float height, float maxScale) {
        int widestPx = this.font.width(line1);
        if (line2 != null) {
            widestPx = Math.max(widestPx, this.font.width(line2));
        }
        int textHeightPx = line2 != null ? this.font.lineHeight * 2 : this.font.lineHeight;

        // With an empty widest line the width places no limit, and maxScale still caps the result
        // below.
        float fitByWidth = widestPx > 0 ? (width * FIT_MARGIN) / widestPx : MAX_TEXT_SCALE;
        float fitByHeight = (height * FIT_MARGIN) / textHeightPx;
        float scale = Math.min(Math.min(fitByWidth, fitByHeight), maxScale);
        // The floor is applied last, so very long text may overflow rather than shrink past
        // MIN_TEXT_SCALE.
        return Math.max(scale, MIN_TEXT_SCALE);
    }
}
