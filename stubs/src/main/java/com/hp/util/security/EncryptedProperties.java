// Stand-in for the controller's encrypted settings (com.hp.util.security.EncryptedProperties):
// properties whose values are kept encrypted, each Base64 of a 12-byte IV and its AES/GCM cipher text.
package com.hp.util.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptedProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final transient SecretKey key;

    public EncryptedProperties(SecretKey key) {
        this.key = key;
    }

    /** The decrypted value, or null. {@code getProperty(name, default)} comes through here too. */
    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        if (value == null) {
            return null;
        }
        byte[] sealed = Base64.getDecoder().decode(value);
        return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(sealed, 12), sealed, 12), StandardCharsets.UTF_8);
    }

    /** Stores the value encrypted (load keeps the file's values as they are). */
    @Override
    public synchronized Object setProperty(String name, String value) {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8), 0);
        return super.setProperty(name, Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()));
    }

    private byte[] cipher(int mode, byte[] iv, byte[] input, int offset) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, key, new GCMParameterSpec(128, iv));
            return c.doFinal(input, offset, input.length - offset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot " + (mode == Cipher.DECRYPT_MODE ? "decrypt" : "encrypt")
                    + " a setting", e);
        }
    }
}
