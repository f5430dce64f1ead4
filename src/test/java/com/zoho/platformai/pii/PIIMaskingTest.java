/*
 * These tests cover PIIHandler, which swaps email addresses, phone numbers and IP addresses for
 * numbered placeholders and maps them back. They also cover the static PIIMaskingHandler facade
 * limited to chosen labels, and PIIUtil detection limited to chosen types.
 */
package com.zoho.platformai.pii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PIIMaskingTest {

	private static final String EMAIL = "jane.doe@example.com";
	private static final String PHONE = "+1 415 555 0100";
	private static final String IP = "192.168.10.25";
	private static final String TEXT = "Mail " + EMAIL + " or call " + PHONE + " from " + IP + ".";

	@Test
	void masksEmailPhoneAndIpAndUnmasksBack() {
		PIIHandler handler = new PIIHandler();
		// Placeholders are numbered per type from 1, as the expected string shows.
		String masked = handler.maskPII(TEXT);

		assertEquals("Mail <email_address_1> or call <phone_number_or_numberic_id_or_random_id_1> from <ip_address_1>.",
				masked);
		assertEquals(TEXT, handler.unmaskPII(masked));
		// Placeholders are known only to the handler that made them.
		assertEquals(masked, new PIIHandler().unmaskPII(masked));
	}

	@Test
	void unmasksStreamedChunks() {
		PIIHandler handler = new PIIHandler();
		String masked = handler.maskPII(TEXT);

		// Two placeholders of different lengths in one chunk, then one split across chunks.
		int split = masked.indexOf("<ip_address_1>") + 5;
		// The split lands 5 characters into "<ip_address_1>": the first chunk ends with "<ip_a"
		// and the second begins "ddress_1>.".
		String[] chunks = { masked.substring(0, split), masked.substring(split) };
		StringBuilder out = new StringBuilder();
		for (String chunk : chunks) {
			// The same handler is used for both chunks; the joined output equals TEXT, so the
			// partial placeholder of the first chunk must come out with the second.
			out.append(handler.unmaskStream(chunk));
		}
		assertEquals(TEXT, out.toString());
		// A placeholder right after a '<' that began no placeholder.
		assertEquals("Write to <" + EMAIL + ">.", handler.unmaskStream("Write to <<email_address_1>>."));
	}

	@Test
	void facadeMasksOnlyTheRequestedLabels() {
		// An unknown label is dropped; the known one still applies.
		PIIMaskingHandler.initialize(Arrays.asList("internationalemail", "no_such_label"));
		try {
			String masked = PIIMaskingHandler.maskPII(TEXT);
			assertTrue(masked.contains("<email_address_1>"));
			assertFalse(masked.contains(EMAIL));
			assertTrue(masked.contains(PHONE) && masked.contains(IP));
			assertEquals(TEXT, PIIMaskingHandler.unmaskPII(masked));
			// A null input answers null.
			assertNull(PIIMaskingHandler.unmaskPII(null));
		} finally {
			// Called in finally so that this label choice does not carry over into later tests of
			// the static facade.
			PIIMaskingHandler.initialize(null);
		}
	}

	@Test
	void detectsOnlyTheListedTypes() throws Exception {
		// Only INTERNATIONALIP is asked for, so "classified" must hold that one type alone.
		JSONObject classified = new PIIUtil(List.of("INTERNATIONALIP")).detectPII(TEXT).getJSONObject("classified");

		assertEquals(1, classified.length());
		JSONObject hit = classified.getJSONObject("INTERNATIONALIP").getJSONArray("PII").getJSONObject(0);
		assertEquals(IP, hit.getString("detected"));
		// startIndex is the character offset of the address in TEXT.
		assertEquals(TEXT.indexOf(IP), hit.getInt("startIndex"));
	}
}
