package com.hp.sdn.app.sentinel.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets kept in the database (the SNMP passwords) with AES-256-GCM. The key is made
 * on first use and kept, Base64 encoded, in the file sentinel.key of the application's data
 * directory. A stored value is Base64 of the 12-byte IV followed by the cipher text and tag.
 */
public final class SentinelCrypto {

    private static final String KEY_FILE = "sentinel.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static File keyFile;
    private static SecretKey key;

    private SentinelCrypto() {
    }

    /** Keeps the key in the given directory; called when the application context starts. */
    public static synchronized void useKeyDirectory(File dir) {
        keyFile = new File(dir, KEY_FILE);
        key = null;
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(IV_BYTES + sealed.length).put(iv).put(sealed).array());
    }

    public static String decrypt(String stored) throws GeneralSecurityException {
        byte[] all = Base64.getDecoder().decode(stored);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
        return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    private static synchronized SecretKey key() throws GeneralSecurityException {
        if (key != null) {
            return key;
        }
        if (keyFile == null) {
            throw new GeneralSecurityException("No key directory set");
        }
        try {
            if (keyFile.exists()) {
                byte[] raw = Base64.getDecoder().decode(Files.readString(keyFile.toPath()).trim());
                key = new SecretKeySpec(raw, "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                Files.writeString(keyFile.toPath(), Base64.getEncoder().encodeToString(key.getEncoded()));
            }
        } catch (IOException e) {
            throw new GeneralSecurityException("Cannot read or write " + keyFile, e);
        }
        return key;
    }
}
