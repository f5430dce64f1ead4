package com.zoho.platformai.jwt;

import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;

/**
 * Holds the HMAC key made from the shared signing key. The key must be at least 32 bytes long for
 * HS256, or Keys.hmacShaKeyFor throws a WeakKeyException.
 */
public class SecretKeyManager {
	private final SecretKey secretKey;

	public SecretKeyManager(String signingKey) {
		// The UTF-8 bytes are used directly, so a 32-character ASCII key gives exactly 256 bits; a
		// null key fails with a NullPointerException.
		this.secretKey = Keys.hmacShaKeyFor(signingKey.getBytes(StandardCharsets.UTF_8));
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}
}
