package com.zoho.platformai.ai.api;

import com.zoho.platformai.ai.auth.Authorization;
import com.zoho.platformai.ai.conf.Configuration;
import com.zoho.platformai.ai.stream.StreamResponseHandler;

import java.util.function.Supplier;

/**
 * Shared state for Google PaLM clients: the same key-based state as the Google AI clients.
 */
public abstract class GooglePalmBase extends GoogleAIBase implements GooglePalm {

	/**
	 * Passes all three arguments unchanged to GoogleAIBase; this class adds no state or behavior
	 * of its own.
	 */
	public GooglePalmBase(Configuration configuration, Authorization authorization, Supplier<StreamResponseHandler> streamResponseHandlerSupplier) {
		super(configuration, authorization, streamResponseHandlerSupplier);
	}
}
