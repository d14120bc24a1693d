package com.valdalor.network;

import com.valdalor.protocol.DomainCapability;
import com.valdalor.protocol.HaEntity;
import com.valdalor.protocol.HaMsg;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Shared entity lookup for the binding blocks on the server, in one place so
 * they agree on the error wording.
 *
 * <p>The lookups touch only {@link HaConnectionManager#getConnection} and
 * {@link HaConnection#entityCache()}.
 */
public final class HaBinding {

    /** Result of a binding lookup: exactly one of {@code (entity, null)} / {@code (null, error)}. */
    public record Lookup(@Nullable HaEntity entity, @Nullable String error) {
        /**
         * Success or failure is decided by the error alone.
         */
        public boolean failed() {
            return error != null;
        }
    }

    private HaBinding() {}

    /**
     * Resolves {@code entityId} from the player's own connection and entity cache.
     * A {@link com.valdalor.protocol.HaMsg} error key on any failure.
     */
    public static Lookup lookup(UUID player, String entityId) {
        // Only the requesting player's own connection is used; other players' caches are never
        // consulted.
        Optional<HaConnection> connection = HaConnectionManager.getConnection(player);
        if (connection.isEmpty()) {
            return new Lookup(null, HaMsg.key("err.not_connected"));
        }
        // The entity must be in that connection's cache; anything absent is reported as not
        // exposed.
        HaEntity entity = connection.get().entityCache().get(entityId);
        if (entity == null) {
            return new Lookup(null, HaMsg.key("err.not_exposed", entityId));
        }
        return new Lookup(entity, null);
    }

    /**
     * {@link #lookup} plus a domain-capability check: an entity outside the
     * block's {@code required} capability is rejected with a
     * {@link com.valdalor.protocol.HaMsg#key} error built from the block's
     * {@code purpose} word.
     */
    public static Lookup lookup(UUID player, String entityId,
                                DomainCapability required, String purpose) {
        Lookup found = lookup(player, entityId);
        // The failed() check must come first: a failed lookup has a null entity, and the domain
        // read would throw.
        if (found.failed() || required.supports(found.entity().domain())) {
            return found;
        }
        // Arguments are the entity id, its actual domain, then the block's purpose word.
        return new Lookup(null, HaMsg.key("err.wrong_domain",
                entityId, found.entity().domain(), purpose));
    }
}
