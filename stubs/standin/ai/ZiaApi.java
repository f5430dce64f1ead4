/*
 * Part of the AI provider stand-in (see AIProviderStandIn). Not written yet.
 */
package standin.ai;

import java.io.IOException;

import org.json.JSONObject;

class ZiaApi implements AIProviderStandIn.ProviderApi {

	@Override
	public void handle(AIProviderStandIn.Request request) throws IOException {
		AIProviderStandIn.send(request.exchange, 404, new JSONObject().put("error", "not served yet"));
	}
}
