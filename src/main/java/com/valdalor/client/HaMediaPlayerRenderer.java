package com.valdalor.client;

import com.valdalor.block.entity.HaMediaPlayerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Draws the track name on the front of a {@code ha_media_player} block: just the name, a colour
 * showing play state, and a cheap scroll for titles too long to fit the strip.
 */
public class HaMediaPlayerRenderer implements BlockEntityRenderer<HaMediaPlayerBlockEntity> {

    /** Distance of the front face from the block centre, in block units. */
    private static final float FRONT_Z = 0.25f;

    /** Height of the strip centre, and the small offset in front of the face the text is drawn at,
        in block units. */
    private static final float STRIP_CENTER_Y = 0.765625f;
    /**
     * Draws the text just in front of the face so it does not flicker against the block's own
     * surface.
     */
    private static final float SURFACE_EPSILON = 0.004f;

    /** Strip width to fit text into, in block units. */
    private static final float STRIP_WIDTH = 0.5625f;

    /** Text scale: block units per font pixel. */
    private static final float TEXT_SCALE = 0.0105f;

    /** "Now playing" colour. */
    private static final int PLAYING_COLOR = 0xF4FAFF;

    /** Paused names render in amber, so play state is legible at a glance. */
    private static final int PAUSED_COLOR = 0xFFC857;

    /** Scroll one character every this many ticks. */
    private static final int SCROLL_TICKS_PER_CHAR = 4;

    /** Gap between the end of a scrolled title and its restart. */
    private static final String SCROLL_GAP = "   ";

    private final Font font;

    public HaMediaPlayerRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(HaMediaPlayerBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        String text = be.getDisplayText();
        // Nothing is drawn for an empty title. The level is needed for the game time that drives
        // scrolling.
        if (text.isEmpty() || be.getLevel() == null) {
            return;
        }
        BlockState state = be.getBlockState();
        // Falls back to north when the state has no horizontal facing.
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;

        // Strip width expressed in font pixels.
        float maxWidth = STRIP_WIDTH / TEXT_SCALE;
        // About 53.6 font pixels (0.5625 / 0.0105) are available before scrolling starts.
        String visibleText = fitOrScroll(text, maxWidth, be.getLevel().getGameTime() + partialTick);

        poseStack.pushPose();
        // Order matters: move to the block centre, rotate about it by facing, then step out to the
        // strip, so the text turns with the block.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(0f, STRIP_CENTER_Y - 0.5f, FRONT_Z + SURFACE_EPSILON);
        // Negative Y turns the font, whose Y axis grows downward, the right way up.
        poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
        int color = be.isShowingPlaying() ? PLAYING_COLOR : PAUSED_COLOR;
        // Centred on the strip in both axes. Full-bright light ignores packedLight so the title
        // stays readable in the dark.
        font.drawInBatch(visibleText, -font.width(visibleText) / 2f, -font.lineHeight / 2f, color, false,
                poseStack.last().pose(), bufferSource, Font.DisplayMode.POLYGON_OFFSET,
                0, LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    /**
     * The whole title when it fits the strip; otherwise a window that slides across the looped
     * string, so long titles never draw past the strip.
     */
    private String fitOrScroll(String text, float maxWidth, float gameTime) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String loop = text + SCROLL_GAP;
        // One character per 4 ticks: at game time 41 the window starts at character 10, wrapping
        // at the loop length.
        int offset = (int) (gameTime / SCROLL_TICKS_PER_CHAR) % loop.length();
        StringBuilder window = new StringBuilder();
        // Twice the loop length only bounds the loop; the width check normally stops it first.
        for (int i = 0; i < loop.length() * 2; i++) {
            char c = loop.charAt((offset + i) % loop.length());
            // Stops at the first character that would overflow, so the window never exceeds
            // maxWidth.
            if (font.width(window.toString() + c) > maxWidth) {
                break;
            }
            window.append(c);
        }
        return window.toString();
    }
}
