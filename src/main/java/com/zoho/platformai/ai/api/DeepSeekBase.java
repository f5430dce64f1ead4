/*
 * Keeps the state shared by DeepSeek clients: the configuration, the access token and organization
 * id read from the authorization when built, a supplier of stream handlers, and an optional parser
 * for streamed chunks. Subclasses use these protected fields to build requests, and the getters
 * expose the same objects to callers.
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

public abstract class DeepSeekBase implements DeepSeek {
    protected Configuration configuration;
    protected AccessToken accessToken;
    protected String organizationId;
    protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    /**
     * Stays null until setStreamResponseParserFn is called, since the constructor leaves it unset,
     * so getStreamResponseParserFn returns null before that.
     */
    protected Function<JSONArray, JSONArray> streamResponseParserFn;

    public DeepSeekBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        // The authorization has to implement both AuthorizationConfiguration and
        // OrganizationBaseAuthorization, or one of these casts throws ClassCastException and
        // construction fails.
        this.accessToken = ((AuthorizationConfiguration)authorization).getAccessToken();
        this.organizationId = ((OrganizationBaseAuthorization)authorization).getOrganizationId();
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    public AccessToken getAccessToken() {
        return this.accessToken;
    }

    public String getOrganizationId() {
        return this.organizationId;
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
