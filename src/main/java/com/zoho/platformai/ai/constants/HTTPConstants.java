/*
 * Holds HTTP literals: a charset name, the https scheme prefix, and header names and values in the
 * nested HEADER.NAME and HEADER.VALUE interfaces, reached as
 * HTTPConstants.HEADER.NAME.AUTHORIZATION and the like.
 */
package com.zoho.platformai.ai.constants;

public interface HTTPConstants {

	// URl FORMATS
	public static final String UTF_8 = "UTF-8";
	public static final String HTTPS_SCHEME = "https://";

	public interface HEADER {

		public interface NAME {
			String CONTENT_LENGTH = "Content-Length";
			String AUTHORIZATION = "Authorization";
			String CONTENT_TYPE = "Content-Type";
			String X_API_KEY = "x-api-key";
			String ANTHROPIC_VERSION = "anthropic-version";
			String ACCEPT = "accept";
			String API_KEY = "api-key";
			String OPENAI_ORGANIZATION_HEADER = "OpenAI-Organization";
		}

		public interface VALUE {
			String APPLICATION_JSON = "application/json";
			String TEXT_PLAIN = "text/plain";
			String MULTIPART_FORM = "multipart/form-data";
			String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";
			/**
			 * The value has no trailing space, so an Authorization header value needs a space
			 * between it and the token.
			 */
			String BEARER = "Bearer";
			String SYSTEM_AUTH = "SystemAuth";
			String TEXT_EVENT_STREAM = "text/event-stream";
		}

	}

}
