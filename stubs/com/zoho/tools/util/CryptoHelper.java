/*
 * Stand-in for the tools library's value encryption (com.zoho.tools.util.CryptoHelper), outside code
 * that no registry serves. The JDK does the work: AES-GCM with a key derived (SHA-256) from the
 * configured encryption key. An encrypted value reads "ENC(" + Base64(iv + ciphertext) + ")".
 * Only the members this project calls are here.
 */
package com.zoho.tools.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LENGTH = 12;

    private static volatile SecretKeySpec key;

    private CryptoHelper() {
    }

    public static void initialize(String encryptionKey) throws GeneralSecurityException {
        if (encryptionKey == null || encryptionKey.isEmpty()) {
            throw new IllegalArgumentException("Encryption key is not given");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
        key = new SecretKeySpec(digest, "AES");
    }

    public static boolean isInitialized() {
        return key != null;
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, requireKey(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        return PREFIX + Base64.getEncoder().encodeToString(out) + SUFFIX;
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        if (!isEncrypted(encrypted)) {
            throw new IllegalArgumentException("Value is not encrypted");
        }
        byte[] in = Base64.getDecoder().decode(encrypted.substring(PREFIX.length(), encrypted.length() - SUFFIX.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, requireKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec requireKey() {
        if (key == null) {
            throw new IllegalStateException("CryptoHelper is not initialized");
        }
        return key;
    }
}
