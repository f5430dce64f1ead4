/*
 * Holds the shared state of a Google AI client: configuration, access token, organization id,
 * stream handler supplier and stream chunk parser, each read through a getter. The constructor
 * takes the token and organization id from one authorization object, while the parser stays null
 * until a subclass sets it.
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

public abstract class GoogleAIBase implements GoogleAI {
	
	protected Configuration configuration;
	
	protected AccessToken accessToken;
	
	protected String organizationId;
	
	protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
	
	protected Function<JSONArray, JSONArray> streamResponseParserFn;

	public GoogleAIBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
		this.configuration = configuration;
		// The authorization must be both an AuthorizationConfiguration and an
		// OrganizationBaseAuthorization, or one of the casts throws ClassCastException.
		this.accessToken = ((AuthorizationConfiguration) authorization).getAccessToken();
		this.organizationId = ((OrganizationBaseAuthorization)authorization).getOrganizationId();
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
		return streamResponseHandlerSupplier;
	}
	
	protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
		this.streamResponseParserFn = streamResponseParserFn;
	}
	
	@Override
	public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
		return streamResponseParserFn;
	}

}
