/*
 * Holds one process-wide PIIResponseHandler; maskPII and unmaskPII create a default one lazily and
 * run each call while locked on it, so all callers share one placeholder map. Calling initialize
 * swaps in a new handler, after which text masked by the old one can no longer be unmasked.
 */
package com.zoho.platformai.pii;

import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Factory class for PIIHandler. Factory can return PIIHandler as of now.
 * PIIResponseHandler has main methods for Pii mask and Un-mask
 */
public class PIIMaskingHandler {

	private static final Logger LOGGER = Logger.getLogger(PIIMaskingHandler.class.getName());

	/**
	 * Volatile so the unlocked read in getOrInitHandler sees a fully built handler.
	 */
	private static volatile PIIResponseHandler piiResponseHandler = null;

	private PIIMaskingHandler() {
	}

	public static synchronized void initialize(List<String> piiList) {
		try {
			if (CommonUtil.isValidArrayList(piiList)) {
				piiResponseHandler = new PIIHandler(piiList);
			} else {
				piiResponseHandler = new PIIHandler();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while initializing pii ", ex);
			// Left null so the next call retries with default labels.
			piiResponseHandler = null;
		}
	}

	private static PIIResponseHandler getOrInitHandler() {
		// Lazy, thread-safe init (double-checked locking).
		PIIResponseHandler handler = piiResponseHandler;
		if (handler == null) {
			synchronized (PIIMaskingHandler.class) {
				if (piiResponseHandler == null) {
					initialize(null);
				}
				handler = piiResponseHandler;
			}
		}
		return handler;
	}

	public static String maskPII(String text) {

		// Invalid input returns as given without creating a handler.
		if (CommonUtil.isInValidString(text)) {
			return text;
		}

		PIIResponseHandler handler = getOrInitHandler();
		// Locking serializes access to the handler's shared maps and counters.
		synchronized (handler) {
			return handler.maskPII(text);
		}
	}

	public static String unmaskPII(String text) {

		if (CommonUtil.isInValidString(text)) {
			return text;
		}

		PIIResponseHandler handler = getOrInitHandler();

		// Unlike maskPII, failures here are logged and the input is returned as is.
		try {
			synchronized (handler) {
				return handler.unmaskPII(text);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occurred while unmasking pii ", ex);
		}

		return text;
	}
}
