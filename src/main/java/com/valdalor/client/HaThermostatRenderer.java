package com.valdalor.client;

import com.valdalor.block.entity.HaThermostatBlockEntity;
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
 * Draws a thermostat's readout directly on the cube face (a world-space text overlay):
 * the current temperature big, the target small underneath, tinted by the HVAC action. Nothing is
 * drawn until the block is bound to a climate entity and a reading has arrived.
 */
public class HaThermostatRenderer implements BlockEntityRenderer<HaThermostatBlockEntity> {

    /** Front face plane. */
    private static final float FACE_FRONT_Z = 0.75f;
    /** Nudge along the facing so the text doesn't sink into the textured face. */
    private static final float SURFACE_EPSILON = 0.01f;
    /** Widest the current-temperature text may get, in block units. */
    private static final float MAX_WIDTH = 5f / 16f;

    private final Font font;

    public HaThermostatRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(HaThermostatBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Integer.MIN_VALUE marks "no reading yet". Without a binding or a reading, nothing is
        // drawn.
        if (be.getBoundEntityId() == null || be.getCurrentTempX10() == Integer.MIN_VALUE) {
            return;
        }

        BlockState state = be.getBlockState();
        // Falls back to NORTH for states without a horizontal facing.
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;

        String current = format(be.getCurrentTempX10()) + "°";
        // The target can still be the no-reading marker, which shows as "--°".
        String target = format(be.getTargetTempX10()) + "°";
        int targetColor = switch (be.getHvacAction()) {
            case "heating" -> 0xFB923C;
            case "cooling" -> 0x60A5FA;
            default -> 0x9CA3AF;
        };

        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        // Turns the pose so block-local -Z points out of the facing side, then pushes the text
        // toward that face.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(0.0, 0.0, -0.24f);

        // Current temperature: large, white.
        float bigScale = Math.min(0.016f, MAX_WIDTH / Math.max(1, this.font.width(current)));
        draw(poseStack, bufferSource, current, 0xFFFFFF, bigScale, -0.045f);

        // Target temperature: smaller, tinted by the HVAC action (heating/cooling/idle).
        float smallScale = Math.min(0.009f, 0.25f / Math.max(1, this.font.width(target)));
        draw(poseStack, bufferSource, target, targetColor, smallScale, 0.055f);

        poseStack.popPose();
    }

    /** Draws one string centred at the block-local origin, shifted down by {@code yCentre}. */
    private void draw(PoseStack poseStack, MultiBufferSource bufferSource, String text, int color,
                      float scale, float yCentre) {
        poseStack.pushPose();
        // World Y points up, so a positive yCentre moves the text down. The current reading sits
        // 0.045 above centre and the target 0.055 below.
        poseStack.translate(0.0, -yCentre, 0.0);
        // The Y scale is negative because font glyph coordinates grow downward.
        poseStack.scale(scale, -scale, scale);
        float x = -this.font.width(text) / 2f;
        float y = -this.font.lineHeight / 2f;
        this.font.drawInBatch(text, x, y, color, false, poseStack.last().pose(), bufferSource,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        poseStack.popPose();
    }

    /** Formats a temperature given in tenths of a degree; "--" when no reading is present. */
    static String format(int tenths) {
        if (tenths == Integer.MIN_VALUE) {
            return "--";
        }
        // Division truncates toward zero. For example, 215 gives "21.5", 210 gives "21", -25 gives
        // "-2.5", and -5 gives "-0.5".
        int whole = tenths / 10;
        int frac = Math.abs(tenths % 10);
        // Values between -1 and 0 have whole == 0, so the sign has to be added explicitly.
        String sign = tenths < 0 && whole == 0 ? "-" : "";
        return frac == 0 ? Integer.toString(whole) : sign + whole + "." + frac;
    }
}
