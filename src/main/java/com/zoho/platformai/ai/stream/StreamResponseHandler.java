/*
 * Declares the operations for sending a response as a stream of JSON server-sent events, plus
 * setting headers and reaching a PII response handler.
 */
package com.zoho.platformai.ai.stream;

import com.zoho.platformai.ai.pii.PIIResponseHandler;

import org.json.JSONObject;

/**
 * Interface for handling stream responses
 *  
 */
public interface StreamResponseHandler {
	
	public void setServerSentEventHeaders() throws Exception;

	public void writeServerSentEvents(JSONObject strContent) throws Exception;

	public void closeServerSentEvents() throws Exception;
	
	public PIIResponseHandler getPIIHandler();

	public void setHeader(String key,String value);
}
