/*
 * Implements PIIResponseHandler as a pass-through: each method logs at SEVERE that the step was
 * skipped and returns its input unchanged.
 */
package com.zoho.platformai.pii;

import com.zoho.platformai.ai.pii.PIIResponseHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class is no Operation class for PIIResponseHAndler Interface
 */
public class NoOpPIIHandler implements PIIResponseHandler {
	private static final Logger LOGGER = Logger.getLogger(NoOpPIIHandler.class.getName());

	@Override
	public String maskPII(String text) {
		LOGGER.log(Level.SEVERE, "PII Masking skiped");
		return text;
	}

	@Override
	public String unmaskPII(String text) {
		LOGGER.log(Level.SEVERE, "PII Un-Masking skiped");
		return text;
	}

	/**
	 * No state is kept between stream chunks; each chunk comes back as received.
	 */
	@Override
	public String unmaskStream(String text) {
		LOGGER.log(Level.SEVERE, "PII Un-Masking skiped");
		return text;
	}
}
