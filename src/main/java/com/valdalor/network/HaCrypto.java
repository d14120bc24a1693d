package com.valdalor.network;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.MinecraftServer;

/**
 * Encrypts the Home Assistant tokens that {@link PlayerHaStore} keeps on disk. Each server has one
 * AES key, stored as Base64 text in {@code config/valdalor/server.key} under its server directory,
 * so stored tokens survive restarts. A token is Base64 of a random 12-byte IV followed by the
 * AES-GCM ciphertext and its tag.
 */
public final class HaCrypto {
    private static final String KEY_FILE = "config/valdalor/server.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private HaCrypto() {}

    /**
     * Reads the server's key, creating it on first use. Synchronized so two first saves can't
     * write two different keys. A key file that is not a valid key is never replaced, because that
     * would make every stored token unreadable; delete it to start over.
     */
    public static synchronized SecretKey getOrCreateServerKey(MinecraftServer server)
            throws IOException, GeneralSecurityException {
        Path file = server.getServerDirectory().resolve(KEY_FILE);
        if (Files.exists(file)) {
            byte[] raw;
            try {
                raw = Base64.getDecoder().decode(Files.readString(file, StandardCharsets.US_ASCII).trim());
            } catch (IllegalArgumentException e) {
                throw new GeneralSecurityException("Malformed server key in " + file, e);
            }
            if (raw.length != KEY_BITS / 8) {
                throw new GeneralSecurityException("Server key in " + file + " has the wrong length");
            }
            return new SecretKeySpec(raw, "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS, RANDOM);
        SecretKey key = generator.generateKey();
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling("server.key.tmp");
        Files.writeString(temp, Base64.getEncoder().encodeToString(key.getEncoded()), StandardCharsets.US_ASCII);
        try {
            // Only the account running the server may read the key, where the file system allows it.
            Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
            // Not a POSIX file system.
        }
        Files.move(temp, file);
        return key;
    }

    public static String encrypt(SecretKey key, String plaintext) throws GeneralSecurityException {
        if (plaintext == null) {
            throw new GeneralSecurityException("Nothing to encrypt");
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    /**
     * Every failure is a GeneralSecurityException, the only kind PlayerHaStore.load treats as "no
     * stored credentials": missing text, bad Base64, input too short to hold an IV and a tag, or a
     * token sealed under another key or altered (the GCM tag check fails).
     */
    public static String decrypt(SecretKey key, String ciphertext) throws GeneralSecurityException {
        if (ciphertext == null) {
            throw new GeneralSecurityException("No encrypted token");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(ciphertext.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted token is not Base64", e);
        }
        if (data.length < IV_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Encrypted token is too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
        return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
    }
}
