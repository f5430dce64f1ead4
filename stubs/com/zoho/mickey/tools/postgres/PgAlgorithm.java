// Stand-in for the framework's PostgreSQL password hashing: the verifiers PostgreSQL stores for
// the scram-sha-256 and md5 authentication methods.
package com.zoho.mickey.tools.postgres;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the password verifiers PostgreSQL stores: SCRAM uses a fresh random 16-byte salt per call
 * and 4096 PBKDF2 iterations, so equal passwords give different strings; md5 hashes the password
 * followed by the user name as lowercase hex, and is deterministic.
 */
public class PgAlgorithm {

    private static final int SCRAM_ITERATIONS = 4096;
    private static final int SCRAM_SALT_LENGTH = 16;

    /**
     * SCRAM-SHA-256$iterations:salt$StoredKey:ServerKey, as in RFC 5802/7677, with a random salt.
     */
    public static String getScramPassword(String password) {
        try {
            byte[] salt = new byte[SCRAM_SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, SCRAM_ITERATIONS, 256)).getEncoded();
            byte[] clientKey = hmac(saltedPassword, "Client Key");
            byte[] storedKey = MessageDigest.getInstance("SHA-256").digest(clientKey);
            byte[] serverKey = hmac(saltedPassword, "Server Key");
            Base64.Encoder base64 = Base64.getEncoder();
            return "SCRAM-SHA-256$" + SCRAM_ITERATIONS + ":" + base64.encodeToString(salt) + "$"
                    + base64.encodeToString(storedKey) + ":" + base64.encodeToString(serverKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "md5" followed by the hex MD5 of password + user name.
     */
    public static String getMD5Password(String userName, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((password + userName).getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder("md5");
            for (byte b : digest) {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }
}
