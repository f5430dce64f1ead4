/*
 * Masks PII by running PIIUtil detection and swapping each detected value for a numbered
 * placeholder such as "<email_address_1>", recording placeholder to original in a map and a trie.
 * unmaskPII swaps placeholders back in whole text, while unmaskStream does the same for streamed
 * chunks and holds back a placeholder split across a chunk boundary in previousData. Counters,
 * map, trie and previousData are per instance and use no locking of their own, so unmasking only
 * works on the same instance that masked, after maskPII has run.
 */
package com.zoho.platformai.pii;

import com.zlabs.pii.PIIType;
import com.zlabs.pii.exceptions.PIIException;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;
import com.zoho.platformai.common.util.TrieNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * PII MAsk and UN-mask logic are handled here 
 */
public class PIIHandler implements PIIResponseHandler {

	private static final Logger LOGGER = Logger.getLogger(PIIHandler.class.getName());

	/**
	 * Default labels to mask; PERSONNAME has a placeholder stem below but is masked only when a
	 * constructor list names it.
	 */
	private List<String> piiList = Arrays.asList(PIIType.EUDEBITCARD.toString(), PIIType.INTERNATIONALEMAIL.toString(),
			PIIType.INTERNATIONALIBAN.toString(), PIIType.INTERNATIONALIP.toString(),
			PIIType.INTERNATIONALPHONENUMBER.toString());
	/**
	 * Static, shared by every instance: label to placeholder stem.
	 */
	private static HashMap<String, String> piiMaskStringMap = new HashMap<>();

	/**
	 * Grows with each masked value and is not cleared anywhere in this class.
	 */
	private HashMap<String, String> maskToOrginalStringMap = new HashMap<>();

	static {
		piiMaskStringMap.put(PIIType.INTERNATIONALEMAIL.toString(), "email_address");
		piiMaskStringMap.put(PIIType.INTERNATIONALPHONENUMBER.toString(),
				"phone_number_or_numberic_id_or_random_id");
		piiMaskStringMap.put(PIIType.EUDEBITCARD.toString(), "debit_card_number");
		piiMaskStringMap.put(PIIType.INTERNATIONALIP.toString(), "ip_address");
		piiMaskStringMap.put(PIIType.INTERNATIONALIBAN.toString(), "IBAN_number");
		piiMaskStringMap.put(PIIType.PERSONNAME.toString(), "person_name");
	}

	private HashMap<String, Integer> piiMaskedCount = new HashMap<String, Integer>();

	private final TrieNode trieHead = TrieNode.createHead();

	private String previousData;

	public PIIHandler() {
	}

	/**
	 * A null list keeps the defaults; labels are upper-cased before lookup, so
	 * "internationalemail" becomes INTERNATIONALEMAIL, and if every label is unknown the list is
	 * empty and nothing gets masked.
	 */
	public PIIHandler(List<String> piiList) {
		if (piiList != null) {
			List<String> piiTypeList = new ArrayList<>();
			for (String label : piiList) {
				if (label == null) {
					continue;
				}
				try {
					PIIType type = PIIType.valueOf(label.toUpperCase());
					piiTypeList.add(type.toString());
				} catch (IllegalArgumentException unknownType) {
					// Unknown labels are dropped so the remaining ones still apply.
					LOGGER.log(Level.WARNING, "Dropping unknown PII label :: {0}", new String[] { label });
				}
			}
			this.piiList = piiTypeList;
		}
	}

	@Override
	public String maskPII(String text) {
		try {
			PIIUtil piiUtil = new PIIUtil(piiList);
			JSONObject PIIObj = piiUtil.detectPII(text);
			if (PIIObj == null) {
				return text;
			}
			// Detection results are keyed by label under "classified", each holding a "PII" array
			// of occurrences.
			JSONObject classified = PIIObj.optJSONObject("classified");
			if (classified == null) {
				return text;
			}

			// Walks the configured labels, not the detected keys, so types outside piiList are
			// ignored even if reported.
			Iterator<String> i = piiList.iterator();
			while (i.hasNext()) {
				String piiLabel = i.next();
				JSONObject perType = classified.optJSONObject(piiLabel);
				if (perType == null) {
					continue;
				}
				JSONArray occurencesJSONArray = perType.optJSONArray("PII");
				if (occurencesJSONArray == null) {
					continue;
				}
				for (int n = 0; n < occurencesJSONArray.length(); n++) {
					JSONObject occurenceObj = occurencesJSONArray.getJSONObject(n);
					String replaceText = occurenceObj.getString("detected");
					text = text.replace(replaceText, mapOriginalInfoWithMaskStr(piiLabel, replaceText));
					// The logged indices come from detection on the unmasked text, not positions
					// in the partly replaced string.
					LOGGER.log(Level.SEVERE,
							"PII label :: {0} found in text from index :: {1} to index :: {2} proceeding to mask the characters.",
							new String[] { piiLabel, occurenceObj.get("startIndex").toString(),
									occurenceObj.get("endIndex").toString() });
				}
			}
		} catch (PIIException exp) {
			// Replacements already made are kept, so the text may return partly masked.
			LOGGER.log(Level.SEVERE, "Error in PII detect model, exp :: {0}", new String[] { exp.toString() });
		}
		LOGGER.log(Level.FINE, "Masked string:: {0}", new String[] { text });
		return text;
	}

	@Override
	public String unmaskPII(String text) {
		// Null content, as in tool-call replies, passes through unchanged.
		if (text == null) {
			return null;
		}
		// Iteration order does not matter: the closing '>' keeps "<ip_address_1>" from matching
		// inside "<ip_address_10>".
		Iterator<String> i = maskToOrginalStringMap.keySet().iterator();
		while (i.hasNext()) {
			String maskString = i.next();
			String originalString = maskToOrginalStringMap.get(maskString);
			text = text.replace(maskString, originalString);
		}

		return text;
	}

	@Override
	public String unmaskStream(String chunckStr) {

		// Re-attaches the partial placeholder held back from the previous chunk.
		if (CommonUtil.isValidString(previousData)) {
			chunckStr = previousData + chunckStr;
		}

		// Result indices refer to the chunk as scanned, before any replacement.
		String scanned = chunckStr;
		List<TrieNode.Result> results = trieHead.findWords(scanned);

		Iterator<TrieNode.Result> i = results.iterator();
		// Cleared first so a chunk that finishes with no partial placeholder drops the old
		// carry-over.
		previousData = "";
		while (i.hasNext()) {
			TrieNode.Result result = i.next();

			if (result.isWord()) {
				// End index is inclusive, hence the +1.
				String maskString = scanned.substring(result.getStartIndex(), result.getEndIndex() + 1);
				String originalString = maskToOrginalStringMap.get(maskString);
				chunckStr = chunckStr.replace(maskString, originalString);
			} else if (!result.isWord() && result.getEndIndex() == -1) {
				// Partial mask at the end of the chunk; keep it for the next chunk.
				previousData = scanned.substring(result.getStartIndex());
				// Trims from the end of the possibly replaced string; e.g. "Hi <email_ad" returns
				// "Hi " and holds "<email_ad", and the next chunk "dress_1> ok" yields the
				// original address followed by " ok".
				chunckStr = chunckStr.substring(0, chunckStr.length() - previousData.length());
				break;
			}
		}
		return chunckStr;
	}

	/**
	 * Builds the next placeholder for a label: the third phone number gets
	 * "<phone_number_or_numberic_id_or_random_id_3>", and a label without a stem uses the label
	 * itself, as in "<PERSONNAME_1>" style.
	 */
	private String mapOriginalInfoWithMaskStr(String piiLabel, String originalText) {

		String maskedStr;

		int count = piiMaskedCount.getOrDefault(piiLabel, 0);
		++count;

		if (piiMaskStringMap.containsKey(piiLabel)) {
			maskedStr = "<" + piiMaskStringMap.get(piiLabel) + "_" + count + ">";
		} else {
			maskedStr = "<" + piiLabel + "_" + count + ">";
		}

		// Registering in the trie lets unmaskStream find the placeholder inside chunks.
		trieHead.insertWord(maskedStr);

		maskToOrginalStringMap.put(maskedStr, originalText);

		piiMaskedCount.put(piiLabel, count);

		return maskedStr;
	}

}
