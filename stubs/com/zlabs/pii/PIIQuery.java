// Stands in for the outside com.zlabs.pii library (not served by any registry): finds PII in a
// text with patterns and checksums instead of the library's NER models, so init loads nothing
// and no model files are needed.
// - INTERNATIONALEMAIL: address pattern.
// - INTERNATIONALPHONENUMBER: "+" country code and 8-15 digits (e.g. +1 415 555 0100,
//   +91 98765 43210), or 10-15 digits in groups of 3-5 without "+" (e.g. (415) 555-0100).
// - INTERNATIONALIP: IPv4 dotted quads; IPv6 candidates checked by the JDK's literal parser.
// - INTERNATIONALIBAN: country code, check digits and BBAN, checked with ISO 7064 mod 97.
// - EUDEBITCARD: 13-19 digits (spaces or dashes allowed), checked with the Luhn algorithm.
// - PERSONNAME: heuristic only, two or three capitalised words in a row (e.g. "John Smith");
//   it misses single or lower-case names and flags other capitalised phrases.
// Each candidate is scored with the caller's PIIScorer: an email gets getMailScorer(); others get
// getRegexScore() plus getPosChecksumScore() (check passed), getNegChecksumScore() (check failed)
// or getNoChecksumScore() (kind has no check), and are kept if the score reaches
// getThresholdScore(). The tokens, the config and the findPII flag are not used.
// Result: {"classified":{TYPE:{"PII":[{"detected":text,"startIndex":s,"endIndex":e}]}}} with one
// entry per requested type, matches in text order, e exclusive (text.substring(s, e) == detected).
// Kinds are matched in a fixed order and a later match overlapping an earlier one is dropped.
package com.zlabs.pii;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIQuery {

	private static final Pattern EMAIL = Pattern
			.compile("(?<![\\w.%+-])[\\w.%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}(?![\\w-])");
	private static final Pattern IBAN = Pattern
			.compile("(?<![A-Za-z0-9])[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?(?![A-Za-z0-9])");
	private static final Pattern CARD = Pattern.compile("(?<![\\d+])\\d(?:[ -]?\\d){12,18}(?!\\d)");
	private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IP = Pattern.compile("(?<![\\w.:])(?:" + OCTET + "(?:\\." + OCTET
			+ "){3}(?!\\d|\\.\\d)|[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}(?![\\w:]))");
	private static final Pattern PHONE = Pattern.compile("(?<![\\w+])(?:\\+\\d{1,3}(?:[ -]?(?:\\(\\d{1,4}\\)|\\d{1,5})){2,6}"
			+ "|(?:\\(\\d{2,4}\\)[ -]?|\\d{3,5}[ -]?)?\\d{3,5}(?:[ -]?\\d{3,5}){1,3})(?!\\w)");
	private static final Pattern PERSON = Pattern.compile("\\b[A-Z][a-z]+(?: [A-Z][a-z]+){1,2}\\b");

	/** Order of matching: checksummed kinds before the looser phone and name patterns. */
	private static final PIIType[] ORDER = { PIIType.INTERNATIONALEMAIL, PIIType.INTERNATIONALIBAN,
			PIIType.EUDEBITCARD, PIIType.INTERNATIONALIP, PIIType.INTERNATIONALPHONENUMBER, PIIType.PERSONNAME };

	private final List<PIIType> types;
	private final String text;
	private final PIIScorer scorer;

	public PIIQuery(List<PIIType> types, String text, String[] tokens, PIIScorer scorer, PIIQueryConfig config) {
		this.types = types;
		this.text = text;
		this.scorer = scorer;
	}

	/** Nothing to load: the patterns above stand in for the models. */
	public static void init(List<PIIType> types, boolean flag) {
	}

	public JSONObject findPII(boolean flag) {
		List<int[]> taken = new ArrayList<>();
		JSONObject classified = new JSONObject();
		for (PIIType type : ORDER) {
			if (!types.contains(type)) {
				continue;
			}
			JSONArray found = new JSONArray();
			Matcher m = pattern(type).matcher(text);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				if (overlaps(taken, start, end) || score(type, m.group()) < scorer.getThresholdScore()) {
					continue;
				}
				taken.add(new int[] { start, end });
				found.put(new JSONObject().put("detected", m.group()).put("startIndex", start).put("endIndex", end));
			}
			classified.put(type.toString(), new JSONObject().put("PII", found));
		}
		return new JSONObject().put("classified", classified);
	}

	private static Pattern pattern(PIIType type) {
		switch (type) {
		case INTERNATIONALEMAIL:
			return EMAIL;
		case INTERNATIONALIBAN:
			return IBAN;
		case EUDEBITCARD:
			return CARD;
		case INTERNATIONALIP:
			return IP;
		case INTERNATIONALPHONENUMBER:
			return PHONE;
		default:
			return PERSON;
		}
	}

	private static boolean overlaps(List<int[]> taken, int start, int end) {
		for (int[] span : taken) {
			if (start < span[1] && span[0] < end) {
				return true;
			}
		}
		return false;
	}

	private double score(PIIType type, String value) {
		if (type == PIIType.INTERNATIONALEMAIL) {
			return scorer.getMailScorer();
		}
		Boolean check = check(type, value);
		double checkScore = check == null ? scorer.getNoChecksumScore()
				: check ? scorer.getPosChecksumScore() : scorer.getNegChecksumScore();
		return scorer.getRegexScore() + checkScore;
	}

	/** TRUE or FALSE for a passed or failed check, null where the kind has none. */
	private static Boolean check(PIIType type, String value) {
		String digits = value.replaceAll("\\D", "");
		switch (type) {
		case INTERNATIONALIBAN:
			return ibanValid(value.replace(" ", ""));
		case EUDEBITCARD:
			return luhnValid(digits);
		case INTERNATIONALIP:
			return value.contains(":") ? ipv6Valid(value) : null;
		case INTERNATIONALPHONENUMBER:
			int min = value.startsWith("+") ? 8 : 10;
			return digits.length() >= min && digits.length() <= 15 ? null : Boolean.FALSE;
		default:
			return null;
		}
	}

	private static boolean ibanValid(String iban) {
		if (iban.length() < 15 || iban.length() > 34) {
			return false;
		}
		StringBuilder numeric = new StringBuilder();
		for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
			numeric.append(Character.getNumericValue(c));
		}
		return new BigInteger(numeric.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
	}

	private static boolean luhnValid(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** A literal holding ':' is parsed as IPv6 by the JDK, with no name lookup. */
	private static boolean ipv6Valid(String value) {
		try {
			InetAddress.getByName(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
