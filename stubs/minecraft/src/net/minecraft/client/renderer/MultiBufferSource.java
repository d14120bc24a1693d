// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Accepts every vertex and draws nothing. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        public void endBatch() {
        }
    }
}
