/*
 * Persists one player's Home Assistant URL and token as pretty-printed JSON named after the
 * player's UUID, encrypting the token with HaCrypto's server key when saving and decrypting it
 * when loading. load turns a missing file, a null parse, or any read, JSON or crypto failure into
 * an empty Optional, save throws its failures to the caller, and delete only logs them. The file
 * name has no suffix, so it sits beside PlayerAccessStore's <uuid>_access.json files without
 * clashing.
 */
package com.valdalor.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.valdalor.ValdaLorMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Stores each player's Home Assistant credentials at
 * {@code config/valdalor/players/<player-uuid>.json}, with the token encrypted
 * by the server's {@link HaCrypto} key.
 */
public final class PlayerHaStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private PlayerHaStore() {}

    public record StoredCredentials(String url, String token) {}

    /**
     * Gson writes these component names as the JSON keys. The URL is stored as given; only the
     * token is encrypted.
     */
    private record OnDiskRecord(String url, String encryptedToken) {}

    private static Path fileFor(MinecraftServer server, UUID playerId) {
        return server.getServerDirectory()
                .resolve("config/valdalor/players/" + playerId + ".json");
    }

    public static Optional<StoredCredentials> load(MinecraftServer server, UUID playerId) {
        Path file = fileFor(server, playerId);
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            String json = Files.readString(file);
            OnDiskRecord record = GSON.fromJson(json, OnDiskRecord.class);
            if (record == null) {
                return Optional.empty();
            }
            // Decrypting with a different server key or altered ciphertext raises
            // GeneralSecurityException, which the catch below turns into an empty result.
            String token = HaCrypto.decrypt(
                    HaCrypto.getOrCreateServerKey(server),
                    record.encryptedToken());
            return Optional.of(new StoredCredentials(record.url(), token));
        } catch (IOException | GeneralSecurityException | JsonSyntaxException e) {
            ValdaLorMod.LOGGER.warn("Could not load stored Home Assistant credentials for {}: {}",
                    playerId, e.toString());
            return Optional.empty();
        }
    }

    public static void save(MinecraftServer server, UUID playerId, String url, String token)
            throws IOException, GeneralSecurityException {
        Path file = fileFor(server, playerId);
        Files.createDirectories(file.getParent());
        String encryptedToken = HaCrypto.encrypt(HaCrypto.getOrCreateServerKey(server), token);
        Files.writeString(file, GSON.toJson(new OnDiskRecord(url, encryptedToken)));
    }

    public static void delete(MinecraftServer server, UUID playerId) {
        try {
            // A file that is already gone is not treated as an error; any other I/O failure is
            // logged and swallowed.
            Files.deleteIfExists(fileFor(server, playerId));
        } catch (IOException e) {
            ValdaLorMod.LOGGER.warn("Could not delete stored Home Assistant credentials for {}: {}",
                    playerId, e.toString());
        }
    }
}
