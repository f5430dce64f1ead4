/*
 * Abstract base holding the state an OpenAI ChatGPT client shares: configuration, access token,
 * organization id and the supplier of stream response handlers, all fixed at construction. It also
 * holds a stream parser function, which stays null until a subclass sets it through the protected
 * setter.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.AccessToken;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.AuthorizationConfiguration;
import com.zoho.platformai.ai.auth.OrganizationBaseAuthorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;

public abstract class OpenAIChatGPTBase implements OpenAIChatGPT {
	protected Configuration configuration;
	protected AccessToken accessToken;
	protected String organizationId;
	protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
	protected Function<JSONArray, JSONArray> streamResponseParserFn;
	
	public OpenAIChatGPTBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
		this.configuration = configuration;
		// The authorization must implement both AuthorizationConfiguration and
		// OrganizationBaseAuthorization; if it lacks either one, the cast throws
		// ClassCastException and construction fails.
		this.accessToken = ( (AuthorizationConfiguration) authorization).getAccessToken();
		this.organizationId = ( (OrganizationBaseAuthorization) authorization).getOrganizationId();
		this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	public AccessToken getAccessToken() {
		return accessToken;
	}
	
	public String getOrganizationId() {
		return organizationId;
	}
	
	@Override
	public Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
		return this.streamResponseHandlerSupplier;
	}
	
	/**
	 * Only subclasses can install the chunk parser that getStreamResponseParserFn later returns to
	 * callers.
	 */
	protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> fn) {
		this.streamResponseParserFn = fn;
	}
	
	@Override
	public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
		return this.streamResponseParserFn;
	}
}
