package com.valdalor.client;

import com.valdalor.block.HaCameraBlock;
import com.valdalor.block.entity.HaCameraBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the camera head, which turns with the camera's view. The block model shows only the mount
 * and stand; the head is a separate model, centred on its own cube with the lens toward +Z
 * (south), so a yaw of 0 looks south as in the capture.
 */
public class HaCameraRenderer implements BlockEntityRenderer<HaCameraBlockEntity> {

    /** Registered through ModelEvent.RegisterAdditional so it gets baked. */
    public static final ModelResourceLocation HEAD_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("valdalor", "block/ha_camera_head"));

    /** The head turns about a point this far from the block centre toward the mount. */
    private static final float MOUNT_OFFSET = 0.25f;

    public HaCameraRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(HaCameraBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // The same pivot HaCameraCaptureManager takes the picture from: the centre moved toward
        // the side opposite FACING.
        Direction mount = state.hasProperty(HaCameraBlock.FACING) ? state.getValue(HaCameraBlock.FACING).getOpposite() : null;
        float dx = mount == null ? 0 : mount.getStepX() * MOUNT_OFFSET;
        float dy = mount == null ? 0 : mount.getStepY() * MOUNT_OFFSET;
        float dz = mount == null ? 0 : mount.getStepZ() * MOUNT_OFFSET;

        Minecraft minecraft = Minecraft.getInstance();
        BakedModel head = minecraft.getModelManager().getModel(HEAD_MODEL);

        poseStack.pushPose();
        poseStack.translate(0.5f + dx, 0.5f + dy, 0.5f + dz);
        // Minecraft yaw turns clockwise seen from above (0 south, 90 west), the opposite of a
        // positive turn about +Y. Positive pitch looks down, which is a positive turn about +X
        // for a lens along +Z. Pitch is applied first, in the head's own frame.
        poseStack.mulPose(Axis.YP.rotationDegrees(-be.getYaw()));
        poseStack.mulPose(Axis.XP.rotationDegrees(be.getPitch()));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                bufferSource.getBuffer(RenderType.solid()), null, head, 1f, 1f, 1f, packedLight, packedOverlay);
        poseStack.popPose();
    }
}
