/*
 * Holds the state every Cohere client shares: the configuration, the access token and organization
 * id taken from the authorization at construction, a supplier of stream handlers, and an optional
 * parser for streamed chunks. Subclasses read these protected fields when they build and send
 * requests, and the getters hand the same objects to callers.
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

public abstract class CohereBase implements Cohere {
    protected Configuration configuration;
    protected AccessToken accessToken;
    protected String organizationId;
    protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    /**
     * Null until setStreamResponseParserFn is called, because the constructor never sets it, so
     * getStreamResponseParserFn returns null before then.
     */
    protected Function<JSONArray, JSONArray> streamResponseParserFn;

    public CohereBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        // The authorization must implement both AuthorizationConfiguration and
        // OrganizationBaseAuthorization; otherwise one of these casts throws ClassCastException
        // and no client is built.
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
