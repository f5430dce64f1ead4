/*
 * Holds the state shared by Anthropic client implementations. The configuration is kept as given.
 * The access token and organization id are pulled from the Authorization once, at construction.
 * The stream handler supplier is stored as given. An optional stream parser function can be
 * installed by subclasses through setStreamResponseParserFn.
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

public abstract class AnthropicBase implements Anthropic {
    protected Configuration configuration;
    protected AccessToken accessToken;
    protected String organizationId;
    protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;


    /**
     * Not set by the constructor. It stays null unless a subclass calls setStreamResponseParserFn,
     * and AnthropicImpl does not call it.
     */
    protected Function<JSONArray, JSONArray> streamResponseParserFn;
    /**
     * authorization must be castable to both AuthorizationConfiguration and
     * OrganizationBaseAuthorization, or a ClassCastException is thrown. Through the factory, that
     * exception surfaces as an AssertionError.
     */
    public AnthropicBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier){
        this.configuration = configuration;
        this.accessToken = ((AuthorizationConfiguration)authorization).getAccessToken();
        this.organizationId = ((OrganizationBaseAuthorization)authorization).getOrganizationId();
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    public Configuration getConfiguration(){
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
    protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }

    @Override
    public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return this.streamResponseParserFn;
    }
}
