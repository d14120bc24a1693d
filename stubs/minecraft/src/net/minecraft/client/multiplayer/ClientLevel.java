// Stand-in of the Minecraft/NeoForge host, written for running the ValdaLor mod here; not the real code.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's copy of a server level. It gets the block states and block-entity update tags the
 * server sends (UPDATE_CLIENTS, sendBlockUpdated); its block entities load them through handleUpdateTag.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;

    private ClientLevel(ServerLevel source) {
        super(true, source.dimension());
        this.source = source;
    }

    /** A client level holding every state and block-entity update tag of the server level as it is now. */
    public static ClientLevel mirrorOf(ServerLevel server) {
        ClientLevel client = new ClientLevel(server);
        for (BlockPos pos : server.allBlockPositions()) {
            BlockEntity be = server.getBlockEntity(pos);
            client.applyServerUpdate(pos, server.getBlockState(pos), be == null ? null : be.getUpdateTag(server.registryAccess()));
        }
        client.gameTime = server.getGameTime();
        return client;
    }

    public boolean mirrors(ServerLevel level) {
        return source == level;
    }

    /** A block change from the server: the state (block entity made or dropped as the block needs), then its update tag. */
    public void applyServerUpdate(BlockPos pos, BlockState state, @Nullable CompoundTag updateTag) {
        setBlock(pos, state, 0);
        BlockEntity be = getBlockEntity(pos);
        if (be != null && updateTag != null) be.handleUpdateTag(updateTag, registryAccess());
    }

    /** The entities the client sees: those of the server level (no separate entity sync here). */
    public Iterable<Entity> entitiesForRendering() {
        return source.getAllEntities();
    }

    /** One client tick: time, deferred onLoad of new block entities, their tickers. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }
}
