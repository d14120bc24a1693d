// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Models are not drawn here; each call is kept until the next frame starts, so a run can tell what was rendered. */
public class ModelBlockRenderer {
    private final List<BakedModel> rendered = new ArrayList<>();

    public synchronized void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
                                         float red, float green, float blue, int packedLight, int packedOverlay) {
        rendered.add(model);
    }

    /** Stand-in addition: the models rendered since the current frame started, in order. */
    public synchronized List<BakedModel> renderedModels() {
        return List.copyOf(rendered);
    }

    /** Stand-in addition: Minecraft.renderFrame calls this when a frame starts. */
    public synchronized void clearRenderedModels() {
        rendered.clear();
    }
}
