/*
 * Validates JSON against the templates that the sample conversion registers once for the class.
 * Failures come back as IAMSecurityException carrying an error code and the parameter name.
 */
package com.zoho.security.wafng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.iam.security.IAMSecurityException;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONValidatorTest {

	/**
	 * Must run before any JSONValidator is built, since validation looks up the templates this
	 * conversion registers.
	 */
	@BeforeAll
	static void convert(@TempDir Path folder) throws Exception {
		AgentToWAFNGConvertorTest.convertSample(folder);
	}

	@Test
	void validatesObjectsAndArraysAgainstTheirTemplates() {
		String user = "{\"name\": \"alice_01\", \"age\": 34, \"tags\": [\"ops\"], \"address\": {\"city\": \" Pune \", \"zip\": \"41100\"}}";
		// The city " Pune " comes back as "Pune", so validated strings are trimmed.
		assertEquals("Pune", new JSONValidator("user", user).validateObject().getJSONObject("address").getString("city"));
		assertEquals(2, new JSONValidator("tags", "[\"dev\", \"qa\"]").validateArray().length());

		IAMSecurityException e = assertThrows(IAMSecurityException.class, () -> new JSONValidator("user", "{\"name\": \"Alice!\"}").validateObject());
		assertEquals("PATTERN_NOT_MATCHED", e.getErrorCode());
		assertEquals("name", e.getParameterName());
	}

	@Test
	void mapsEngineFailuresToSecurityCodes() {
		// The sample defines no template named order, so validation fails with a rule-not-defined
		// code.
		IAMSecurityException unknown = assertThrows(IAMSecurityException.class, () -> new JSONValidator("order", "{}").validateObject());
		assertEquals("JSON_TEMPLATE_RULE_NOT_DEFINED", unknown.getErrorCode());

		IAMSecurityException extraKey = assertThrows(IAMSecurityException.class, () -> new JSONValidator("user", "{\"name\": \"bob\", \"role\": \"x\"}").validateObject());
		assertEquals("EXTRA_KEY_FOUND_IN_JSON", extraKey.getErrorCode());
		assertEquals("role", extraKey.getParameterName());
		// The extra key has no rule, so none is attached to the exception.
		assertNull(extraKey.getParameterRule());
	}
}
