/*
 * Stand-in for the product framework's security utility (com.adventnet.iam.security.SecurityUtil),
 * which is outside code not served by any registry. Only the members this project calls are here.
 */
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

	private static final byte[] SIGNING_KEY = new SecureRandom().generateSeed(32);

	/**
	 * Signs the current time as this service's internal-call signature: "time-HMAC" with a key held
	 * by this process only. The real signature service is not rebuilt here.
	 */
	public static String sign() throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
		byte[] signature = mac.doFinal(time.getBytes(StandardCharsets.UTF_8));
		return time + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
	}
}
