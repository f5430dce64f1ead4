/*
 * Part of the AI provider stand-in (see AIProviderStandIn): the accounts server's OAuth token
 * refresh (POST /oauth/v2/token) and the platform server's account linking
 * (POST /platformai/{portal}/opintegrate), both under /accounts. Nothing is stored: the linking
 * call derives a client id, secret and refresh token from the portal and service, and the token
 * call checks them by deriving them again. The stand-in does not share the connector's signing
 * key, so it cannot check the token's signature; it reads the token's payload and checks that it
 * names the portal and service of the request.
 */
package standin.ai;

import static standin.ai.AIProviderStandIn.send;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

import org.json.JSONException;
import org.json.JSONObject;

class AccountsApi implements AIProviderStandIn.ProviderApi {

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		if (!"POST".equals(request.method)) {
			send(request.exchange, 405, new JSONObject().put("error", "method_not_allowed"));
		} else if (request.path.equals("/oauth/v2/token")) {
			token(request);
		} else if (request.path.matches("/platformai/[^/]+/opintegrate")) {
			link(request, request.path.split("/")[2]);
		} else {
			send(request.exchange, 404, new JSONObject().put("error", "invalid_url"));
		}
	}

	/** Credentials for the portal and service the token names, with the accounts domain to use them at. */
	private void link(AIProviderStandIn.Request request, String portal) throws IOException {
		JSONObject payload = payload(request.query("token"));
		String service = request.query("service_name");
		if (payload == null || !portal.equals(payload.optString("portal_id")) || service == null
				|| !service.equals(payload.optString("service_name"))) {
			send(request.exchange, 400, new JSONObject().put("error", "invalid_token"));
			return;
		}
		String clientId = "1000." + hash(portal + ":" + service).substring(0, 20).toUpperCase();
		String clientSecret = secretOf(clientId);
		send(request.exchange, 200, new JSONObject().put("portal_id", portal).put("service_name", service)
				.put("client_id", clientId).put("client_secret", clientSecret).put("refresh_token", refreshTokenOf(clientId, clientSecret))
				.put("accounts_domain", "http://127.0.0.1:" + request.exchange.getLocalAddress().getPort() + "/accounts"));
	}

	/** A fresh access token for a refresh token this stand-in handed out with the client's credentials. */
	private void token(AIProviderStandIn.Request request) throws IOException {
		String clientId = request.query("client_id");
		String clientSecret = request.query("client_secret");
		String refreshToken = request.query("refresh_token");
		if (!"refresh_token".equals(request.query("grant_type")) || clientId == null || refreshToken == null) {
			send(request.exchange, 400, new JSONObject().put("error", "invalid_code"));
			return;
		}
		if (!secretOf(clientId).equals(clientSecret)) {
			send(request.exchange, 401, new JSONObject().put("error", "invalid_client"));
			return;
		}
		if (!refreshTokenOf(clientId, clientSecret).equals(refreshToken)) {
			send(request.exchange, 400, new JSONObject().put("error", "invalid_code"));
			return;
		}
		String accessToken = "1000." + hash(refreshToken + ":" + System.nanoTime());
		send(request.exchange, 200, new JSONObject().put("access_token", accessToken).put("scope", "PlatformAI.all")
				.put("api_domain", "http://127.0.0.1:" + request.exchange.getLocalAddress().getPort()).put("token_type", "Bearer")
				.put("expires_in", 3600));
	}

	/** The payload of a three-part signed token as JSON, or null when the token is not one. */
	private static JSONObject payload(String token) {
		String[] parts = token == null ? new String[0] : token.split("\\.");
		if (parts.length != 3 || parts[2].isEmpty()) {
			return null;
		}
		try {
			new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
			return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			return null;
		}
	}

	private static String secretOf(String clientId) {
		return hash("secret:" + clientId).substring(0, 40);
	}

	private static String refreshTokenOf(String clientId, String clientSecret) {
		return "1000." + hash(clientId + ":" + clientSecret).substring(0, 32) + "." + hash(clientSecret).substring(0, 32);
	}

	private static String hash(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
