/*
 * Holds the state shared by Zia implementations: the configuration, the access token and ISC
 * signature taken from the authorization at construction, the stream handler supplier, and the
 * stream parser function. The parser function stays null until a subclass calls
 * setStreamResponseParserFn.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.AccessToken;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.auth.AuthorizationConfiguration;
import com.zoho.platformai.ai.auth.ServiceBaseAuthorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;

public abstract class ZiaBase implements Zia {

	protected Configuration configuration;

	protected AccessToken accessToken;

	protected String iscSignature;

	protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;

	protected Function<JSONArray, JSONArray> streamResponseParserFn ;


	/**
	 * The authorization must be both an AuthorizationConfiguration and a ServiceBaseAuthorization,
	 * or one of the casts throws ClassCastException.
	 */
	public ZiaBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        this.accessToken = ((AuthorizationConfiguration) authorization).getAccessToken();
        this.iscSignature = (((ServiceBaseAuthorization) authorization).getISCSignature());
		this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
	}

	 public Configuration getConfiguration() {
	        return configuration;
	  }

	  public AccessToken getAccessToken() {
	        return accessToken;
	  }

	 public String getIscSignature() {
		 return iscSignature;
	 }

	 @Override
	 public Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
		return streamResponseHandlerSupplier;
	}

	/**
	 * Subclasses set the parser here and callers read it through getStreamResponseParserFn.
	 */
	protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
	    this.streamResponseParserFn = streamResponseParserFn;
    }

	@Override
	public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
		return streamResponseParserFn;
	}
}
