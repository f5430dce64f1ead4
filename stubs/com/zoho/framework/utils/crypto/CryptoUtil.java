// Stand-in for the framework's decryption of secrets kept in configuration files. A value is the
// Base64 form of a 12-byte IV followed by its AES/GCM cipher text, under the key given as the
// "crypto.key" system property (hashed with SHA-256). Without that property the host keeps
// secrets in plain text and values are returned as they are.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final int IV_LENGTH = 12;

    public static String decrypt(String encrypted) {
        String key = System.getProperty("crypto.key");
        if (encrypted == null || key == null) {
            return encrypted;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, Arrays.copyOf(data, IV_LENGTH)));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Value cannot be decrypted", e);
        }
    }
}
