/*
 * Contract for blocks that can bind to a Home Assistant entity: an ownership check, the current
 * id, bind returning an error message or null, and its options.
 */
package com.valdalor.block.entity;

import com.valdalor.protocol.BindOptions;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

public interface HaBindable {

    boolean isOwnedBy(Player player);

    @Nullable
    String getBoundEntityId();

    @Nullable
    String bind(UUID playerId, String entityId, BindOptions options);

    default BindOptions currentOptions() {
        return BindOptions.DEFAULT;
    }
}
