// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * The game client (one instance). The launcher's game thread calls tick() then renderFrame() every game tick;
 * any thread may queue work for it with execute().
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    /** The window (854x480) and the GUI size screens are laid out in (GUI scale 2). */
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    private static final int GUI_SCALE = 2;
    private static final DeltaTracker FRAME_DELTA = runsNormally -> 0.0F;
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private RenderTarget mainRenderTarget = new TextureTarget(WINDOW_WIDTH, WINDOW_HEIGHT, true, ON_OSX);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Renderers made from the registered providers, made on first use. */
    private final Map<BlockEntityRendererProvider<?>, BlockEntityRenderer<?>> renderers = new IdentityHashMap<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen (removed()) and shows the next one, which is (re)initialised; null shows the world. */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, WINDOW_WIDTH / GUI_SCALE, WINDOW_HEIGHT / GUI_SCALE);
        }
    }

    /** Queues work for the game thread (any thread may call it); it runs at the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Game thread: the queued work (not work queued meanwhile), the level, the open screen, then ClientTickEvent.Post. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
        if (level != null) {
            level.tick();
        }
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Game thread: one frame. The font's record of drawn text and the record of rendered models restart; every client
     * block entity with a registered renderer is rendered, then the open screen; then RenderFrameEvent.Post.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void renderFrame() {
        font.clearDrawnText();
        blockRenderer.getModelRenderer().clearRenderedModels();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        if (level != null) {
            for (BlockEntity blockEntity : level.blockEntities()) {
                BlockEntityRendererProvider<?> provider = BlockEntityRenderers.get(blockEntity.getType());
                if (provider != null) {
                    BlockEntityRenderer renderer = renderers.computeIfAbsent(provider,
                            p -> p.create(new BlockEntityRendererProvider.Context(font)));
                    renderer.render(blockEntity, 0.0F, new PoseStack(), buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                }
            }
            buffers.endBatch();
        }
        if (screen != null) {
            screen.render(new GuiGraphics(), -1, -1, 0.0F);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(FRAME_DELTA));
    }

    /** Leaves the world (the launcher's stop): closes the screen, drops level, player and queued work. */
    public void disconnect() {
        setScreen(null);
        level = null;
        player = null;
        tasks.clear();
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }
}
