/*
 * Holds what a Google Vertex client needs for its calls: the configuration, an access token and an
 * organization ID read once from the authorization, a supplier of stream response handlers, and a
 * stream parser function. Getters expose these values, and the parser stays null until
 * setStreamResponseParserFn is called.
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

/**
 * This is an abstract class for the Google Vertex client 
 */

public abstract class GoogleVertexBase implements GoogleVertex {

    protected Configuration configuration;
    protected AccessToken accessToken;
    protected String organizationId;
    protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    
    /**
     * Null until a subclass installs it, and the getter returns whatever was last set.
     */
    protected Function<JSONArray,JSONArray> streamResponseParserFn;

    public GoogleVertexBase(Configuration configuration, Authorization authorization,Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
        // The single authorization object is cast to two types, so it must be both an
        // AuthorizationConfiguration and an OrganizationBaseAuthorization, or construction fails
        // with ClassCastException.
        this.accessToken = ((AuthorizationConfiguration) authorization).getAccessToken();
        this.organizationId = ((OrganizationBaseAuthorization) authorization).getOrganizationId();
        this.streamResponseHandlerSupplier = streamResponseHandlerSupplier;
    }

    /**
     * This returns the configuration
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * This returns the access token
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * This returns the organization ID
     */
    public String getOrganizationId() {
        return organizationId;
    }

    @Override
    public Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
        return streamResponseHandlerSupplier;
    }

    /**
     * Protected, so only subclasses and same-package code can install the parser; a later call
     * replaces the earlier function.
     */
    protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }

    @Override
    public Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return streamResponseParserFn;
    }
}
