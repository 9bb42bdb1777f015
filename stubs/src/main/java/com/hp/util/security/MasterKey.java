// Stand-in for the controller's master key (com.hp.util.security.MasterKey): an AES key kept, Base64,
// in the file that the setting "sdn.master.key" names; the file is made with a new key when absent.
// Without the setting the key is a new one for this process.
package com.hp.util.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MasterKey {

    private static SecretKey processKey;

    private MasterKey() {
    }

    public static synchronized SecretKey key() {
        String file = System.getProperty("sdn.master.key");
        try {
            if (file == null) {
                processKey = processKey == null ? newKey() : processKey;
                return processKey;
            }
            Path path = Path.of(file);
            if (!Files.exists(path)) {
                Files.writeString(path, Base64.getEncoder().encodeToString(newKey().getEncoded()));
            }
            return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(path).trim()), "AES");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static SecretKey newKey() {
        try {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(256);
            return gen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
