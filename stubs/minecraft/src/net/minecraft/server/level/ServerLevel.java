// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The server's level: ticks block entities, entities and game tests, and keeps the client mirror in sync. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Set<BlockPos> clientChanges = new LinkedHashSet<>();
    private final List<GameTestRunner.Batch> gameTests = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Nullable
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    /**
     * Unlike the game, which skips spectators and treats a negative range as unlimited, this stub
     * counts every live Player closer than the range, and a negative range is squared like any
     * other.
     */
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Entity entity : entities.values()) {
            if (entity instanceof Player && entity.isAlive() && entity.distanceToSqr(x, y, z) < range * range) return true;
        }
        return false;
    }

    /** Runs the batch's game tests from the next tick on. */
    public void addGameTests(GameTestRunner.Batch batch) {
        gameTests.add(batch);
    }

    /** One game tick: time, deferred onLoad and tickers, entities, game tests, then client sync. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
        tickEntities();
        for (GameTestRunner.Batch batch : List.copyOf(gameTests)) batch.tick();
        gameTests.removeIf(GameTestRunner.Batch::isDone);
        flushClientChanges();
    }

    @Override
    protected void blockChanged(BlockPos pos) {
        clientChanges.add(pos.immutable());
    }

    /** Sends the changed positions (state + block-entity update tag) to the client level mirroring this one. */
    private void flushClientChanges() {
        if (clientChanges.isEmpty()) return;
        List<BlockPos> changed = List.copyOf(clientChanges);
        clientChanges.clear();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel client = mc == null ? null : mc.level;
        if (client == null || !client.mirrors(this)) return;
        for (BlockPos pos : changed) {
            BlockState state = getBlockState(pos);
            BlockEntity be = getBlockEntity(pos);
            CompoundTag tag = be != null && be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet ? packet.getTag() : null;
            mc.execute(() -> client.applyServerUpdate(pos, state, tag));
        }
    }

    // ---- Save / load: palette of states, blocks as [x, y, z, paletteIndex]..., block entities, entities ----

    public CompoundTag save() {
        // The game stores a level chunk by chunk in region files; this stub writes the whole level
        // into one tag.
        CompoundTag tag = new CompoundTag();
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new java.util.HashMap<>();
        int[] blocks = new int[states.size() * 4];
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> e : states.entrySet()) {
            Integer id = index.get(e.getValue());
            if (id == null) {
                id = palette.size();
                palette.add(e.getValue());
                index.put(e.getValue(), id);
            }
            blocks[i++] = e.getKey().getX();
            blocks[i++] = e.getKey().getY();
            blocks[i++] = e.getKey().getZ();
            blocks[i++] = id;
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) paletteTag.add(NbtUtils.writeBlockState(state));
        tag.put("palette", paletteTag);
        tag.putIntArray("blocks", blocks);
        ListTag bes = new ListTag();
        for (BlockEntity be : blockEntities.values()) bes.add(be.saveWithFullMetadata(registryAccess()));
        tag.put("block_entities", bes);
        ListTag ents = new ListTag();
        for (Entity entity : entities.values()) {
            if (!(entity instanceof Player)) ents.add(entity.saveWithId());
        }
        tag.put("entities", ents);
        tag.putLong("GameTime", gameTime);
        return tag;
    }

    /** Loads a saved level; every loaded block entity gets onLoad on the first tick. */
    public void load(CompoundTag tag) {
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = NbtUtils.readBlockState(paletteTag.getCompound(i));
        int[] blocks = tag.getIntArray("blocks");
        for (int i = 0; i + 3 < blocks.length; i += 4) {
            BlockState state = palette[blocks[i + 3]];
            if (!state.isAir()) states.put(new BlockPos(blocks[i], blocks[i + 1], blocks[i + 2]), state);
        }
        ListTag bes = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag beTag = bes.getCompound(i);
            BlockPos pos = new BlockPos(beTag.getInt("x"), beTag.getInt("y"), beTag.getInt("z"));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), beTag, registryAccess());
            if (be != null && getBlockState(pos).hasBlockEntity()) addBlockEntity(be);
        }
        ListTag ents = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < ents.size(); i++) EntityType.create(ents.getCompound(i), this).ifPresent(this::addFreshEntity);
        gameTime = tag.getLong("GameTime");
    }
}
