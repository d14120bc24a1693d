package com.valdalor.block.entity;

import com.valdalor.protocol.HaEntity;

/**
 * Implemented by block entities that mirror a remote HA entity's state.
 * {@link #applyRemoteState} reflects the entity's current state in the block.
 */
public interface HaLive {
    /**
     * Receives the bound entity's latest state each time it changes.
     */
    void applyRemoteState(HaEntity entity);
}
