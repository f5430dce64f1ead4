/*
 * Holds the state shared by Ollama clients: the connection configuration, an access token, an
 * organization id, a supplier of stream handlers and the function that parses stream chunks. The
 * constructor stores only the configuration and the handler supplier, so the token, organization
 * id and parser stay null until a subclass sets them. Request builders set the parser while
 * preparing a body, and the network call reads it back afterwards.
 */
package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.AccessToken;
import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;

public abstract  class OllamaBase implements Ollama {
    protected Configuration configuration;
    protected AccessToken accessToken;
    protected String organizationId;
    protected Supplier<StreamResponseHandler> streamResponseHandlerSupplier;
    /**
     * Set per request by subclasses while building the body; since it lives on the instance, every
     * request made through the same client uses one shared value.
     */
    protected Function<JSONArray, JSONArray> streamResponseParserFn;

    public OllamaBase(Configuration configuration,Authorization authorization,Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
        this.configuration = configuration;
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
    public  Supplier<StreamResponseHandler> getStreamResponseHandlerSupplier() {
        return streamResponseHandlerSupplier;
    }

    /**
     * Protected, so only subclasses can swap or clear the parser, for example when tool calls must
     * turn streaming off.
     */
    protected void setStreamResponseParserFn(Function<JSONArray, JSONArray> streamResponseParserFn) {
        this.streamResponseParserFn = streamResponseParserFn;
    }

    @Override
    public  Function<JSONArray, JSONArray> getStreamResponseParserFn() {
        return streamResponseParserFn;
    }
}
