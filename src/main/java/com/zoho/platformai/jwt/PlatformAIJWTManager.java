/*
 * Issues and checks signed JWTs using a key from a SecretKeyManager built from the constructor's
 * signing key. generateJwt signs a payload string, getVerifiedPayload checks a token's signature
 * and returns its claims as a JSONObject, and isValidJwt reports whether that check succeeded.
 * Every failure is logged and returned as null instead of thrown.
 */
package com.zoho.platformai.jwt;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PlatformAIJWTManager {
	private static final Logger LOGGER = Logger.getLogger(PlatformAIJWTManager.class.getName());

	private SecretKeyManager secretKeyManager;

	public PlatformAIJWTManager(String signingKey) {
		secretKeyManager = new SecretKeyManager(signingKey);
	}

	public String generateJwt(String payload) {
		try {
			return Jwts.builder().signWith(secretKeyManager.getSecretKey()).content(payload).encodePayload(true)
					.compact();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while generating jwt {0}", ex);
			return null;
		}
	}

	/**
	 * The payload must parse as a JSON claims object, so a token whose signature, format or body
	 * fails the parser throws and ends in the catch.
	 */
	public JSONObject getVerifiedPayload(String jwt) {
		try {
			Jws<Claims> jwsParseArr = Jwts.parser().verifyWith(secretKeyManager.getSecretKey()).build()
					.parseSignedClaims(jwt);
			return new JSONObject((Map) jwsParseArr.getPayload());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while verifying and parsing payload {0}", ex);
			return null;
		}

	}

	/**
	 * True only when getVerifiedPayload returned claims.
	 */
	public boolean isValidJwt(String jwt) {

		return getVerifiedPayload(jwt) != null;
	}
}
