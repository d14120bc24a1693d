package com.valdalor.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.valdalor.ValdaLorMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;

/**
 * Stores each owner's Home Assistant access settings at
 * {@code config/valdalor/players/<uuid>_access.json}.
 *
 * <p>The UUID in the filename is the <em>owner</em> of the settings.
 */
public final class PlayerAccessStore {

    /**
     * Pretty-printed so the file can be read or edited by hand. A built Gson can be shared across
     * threads.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PlayerAccessStore() {}

    // ── Data types ────────────────────────────────────────────────────────────

    public enum AccessMode { OPEN, CLOSED }

    /**
     * Immutable snapshot of an access configuration.
     *
     * @param mode    the current access mode
     * @param invited the set of player UUIDs the owner has explicitly invited
     */
    public record AccessSettings(AccessMode mode, Set<UUID> invited) {
        /** Default settings — CLOSED with no invitations. */
        public static AccessSettings defaults() {
            // An unmodifiable empty set, like those load and withInvited build. Used whenever no
            // readable file exists.
            return new AccessSettings(AccessMode.CLOSED, Set.of());
        }
    }

    // ── On-disk record ────────────────────────────────────────────────────────

    private record OnDiskRecord(String mode, List<String> invited) {}

    // ── Public API ────────────────────────────────────────────────────────────

    private static Path fileFor(MinecraftServer server, UUID ownerId) {
        // Shares a directory with PlayerHaStore. The _access suffix keeps <uuid>_access.json apart
        // from <uuid>.json.
        return server.getServerDirectory()
                .resolve("config/valdalor/players/" + ownerId + "_access.json");
    }

    /**
     * Loads the access settings for {@code ownerId} from disk.
     *
     * @return the stored settings, or {@link AccessSettings#defaults()} if there
     *         is no server, no file yet, or the file cannot be read.
     */
    public static AccessSettings load(MinecraftServer server, UUID ownerId) {
        if (server == null) return AccessSettings.defaults();
        Path file = fileFor(server, ownerId);
        if (!Files.exists(file)) return AccessSettings.defaults();
        try {
            String json = Files.readString(file);
            OnDiskRecord record = GSON.fromJson(json, OnDiskRecord.class);
            if (record == null) return AccessSettings.defaults();
            // valueOf is case-sensitive, so "open" throws IllegalArgumentException. The catch
            // turns that into defaults, which also discards the invite list. A missing mode on its
            // own falls back to CLOSED.
            AccessMode mode = record.mode() != null
                    ? AccessMode.valueOf(record.mode())
                    : AccessMode.CLOSED;
            // A single malformed UUID string also throws IllegalArgumentException and resets the
            // whole file to defaults. Duplicate entries collapse into one.
            Set<UUID> invited = record.invited() == null
                    ? Set.of()
                    : record.invited().stream()
                            .map(UUID::fromString)
                            .collect(Collectors.toUnmodifiableSet());
            return new AccessSettings(mode, invited);
        } catch (IOException | JsonSyntaxException | IllegalArgumentException e) {
            ValdaLorMod.LOGGER.warn("Could not load access settings for {}: {}", ownerId, e.toString());
            return AccessSettings.defaults();
        }
    }

    /**
     * Persists {@code settings} for {@code ownerId} to disk.
     */
    public static void save(MinecraftServer server, UUID ownerId, AccessSettings settings) {
        if (server == null) return;
        try {
            Path file = fileFor(server, ownerId);
            Files.createDirectories(file.getParent());
            List<String> invited = settings.invited().stream()
                    .map(UUID::toString)
                    .collect(Collectors.toList());
            // Overwrites the whole file. The mode is written as the enum name, which load reads
            // back with valueOf.
            Files.writeString(file, GSON.toJson(new OnDiskRecord(settings.mode().name(), invited)));
        } catch (IOException e) {
            // Failures are only logged, and the caller gets no signal.
            ValdaLorMod.LOGGER.warn("Could not save access settings for {}: {}", ownerId, e.toString());
        }
    }

    /**
     * Returns a copy of {@code settings} with the given {@code mode} applied.
     */
    public static AccessSettings withMode(AccessSettings settings, AccessMode mode) {
        return new AccessSettings(mode, settings.invited());
    }

    /**
     * Returns a copy of {@code settings} with {@code playerId} added to or
     * removed from the invite list.
     */
    public static AccessSettings withInvited(AccessSettings settings, UUID playerId, boolean invited) {
        // Copied because the stored set is unmodifiable. Adding an id already present, or removing
        // one that is absent, changes nothing.
        Set<UUID> updated = new HashSet<>(settings.invited());
        if (invited) updated.add(playerId);
        else updated.remove(playerId);
        return new AccessSettings(settings.mode(), Set.copyOf(updated));
    }
}
