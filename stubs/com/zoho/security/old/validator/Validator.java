/*
 * Stand-in for the WAF-NG engine's validator (com.zoho.security.old.validator.Validator), outside code
 * not served by any registry. It checks a JSON string against the named jsonobject-policy or
 * jsonarray-policy of a policy read by WAFPolicy.init. Attributes read from key and value rules:
 * type (String, int, long, double, float, boolean, JSONObject, JSONArray; default String), regex (full
 * match), min-len, max-len, _pre_trim, min-occurrence, policy (the nested policy of a JSONObject or
 * JSONArray value), _c_array_size ("min-max", for JSONArray values), _c_allow_void and
 * _c_void_value_list, index (array values); a key with a "name" child is named by that regex and
 * checked by its "value" child, at most "limit" times. Extra keys fail unless the policy's
 * ignore.extra.key configuration is true.
 */
package com.zoho.security.old.validator;

import com.zoho.security.old.rule.JSONArrayRule;
import com.zoho.security.old.rule.Rule;
import com.zoho.security.old.rule.RuleException;
import com.zoho.security.old.rule.policy.Policy;
import com.zoho.security.old.util.error.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Validator {

	/**
	 * Parses the input as a JSON object (or, for a JSONArrayRule, a JSON array) and checks it against
	 * the rule's policy; the result holds the parsed value, with trimmed strings where a rule trims.
	 */
	public static CleanResult validateObject(String input, Rule rule) throws ValidationException, RuleException, ParseException {
		boolean isArray = rule instanceof JSONArrayRule;
		Object parsed;
		try {
			parsed = isArray ? new JSONArray(input) : new JSONObject(input);
		} catch (JSONException e) {
			throw new ParseException(ErrorCode.ERROR_INPUT_JSON_PARSE_EXCEPTION, e.getMessage());
		}
		if (isArray) {
			validateArray(rule.getPolicy(), rule.getPolicyName(), (JSONArray) parsed, rule);
		} else {
			validateObject(rule.getPolicy(), rule.getPolicyName(), (JSONObject) parsed, rule);
		}
		return new CleanResult(parsed, rule);
	}

	private static void validateObject(Policy policy, String policyName, JSONObject object, Rule objectRule) throws ValidationException, RuleException {
		Element policyElement = policy.getObjectPolicy(policyName);
		if (policyElement == null) {
			throw new RuleException(ErrorCode.ERROR_POLICY_NOT_FOUND, "No jsonobject-policy named " + policyName);
		}
		Element jsonObject = selectJSONObject(policyElement, object);
		if (jsonObject == null) {
			throw new RuleException(ErrorCode.ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND, "No jsonobject rule in policy " + policyName);
		}
		List<String> keyNames = new ArrayList<>();
		List<Element> patternKeys = new ArrayList<>();
		for (Element key : childElements(jsonObject, "key")) {
			if (firstChild(key, "name") != null) {
				patternKeys.add(key);
				continue;
			}
			String name = key.getAttribute("name");
			keyNames.add(name);
			if (object.has(name)) {
				object.put(name, checkValue(policy, name, false, object.get(name), key));
			} else if (intAttribute(key, "min-occurrence", 0) > 0) {
				throw fail(ErrorCode.ERROR_INPUT_OCCURRENCE_MIN, "Required key is missing", name, false, null, new Rule(key), null);
			}
		}
		boolean ignoreExtraKey = "true".equals(Policy.configurationsOf(policyElement).get("ignore.extra.key"));
		Map<Element, Integer> patternKeyCounts = new HashMap<>();
		for (String name : new ArrayList<>(object.keySet())) {
			if (keyNames.contains(name)) {
				continue;
			}
			Element patternKey = findPatternKey(patternKeys, name);
			if (patternKey == null) {
				if (!ignoreExtraKey) {
					throw fail(ErrorCode.ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED, "Key is not allowed", name, false, object.get(name), objectRule, null);
				}
				continue;
			}
			Rule patternKeyRule = new Rule(patternKey);
			if (patternKeyCounts.merge(patternKey, 1, Integer::sum) > intAttribute(patternKey, "limit", Integer.MAX_VALUE)) {
				throw fail(ErrorCode.ERROR_INPUT_LIMIT_MAX, "More keys match the name pattern than its limit", name, false, object.get(name), patternKeyRule, null);
			}
			try {
				object.put(name, checkValue(policy, null, false, object.get(name), firstChild(patternKey, "value")));
			} catch (ValidationException e) {
				throw fail(e.getErrorCode(), e.getMessage(), name, false, object.get(name), patternKeyRule, e);
			}
		}
	}

	/** The jsonobject of the policy; for a policy with a primary-key, the one whose primary key value the object carries. */
	private static Element selectJSONObject(Element policyElement, JSONObject object) {
		List<Element> jsonObjects = childElements(policyElement, "jsonobject");
		String primaryKey = policyElement.getAttribute("primary-key");
		if (primaryKey.isEmpty()) {
			return jsonObjects.isEmpty() ? null : jsonObjects.get(0);
		}
		String primaryKeyValue = object.optString(primaryKey, null);
		for (Element jsonObject : jsonObjects) {
			for (Element key : childElements(jsonObject, "key")) {
				if (primaryKey.equals(key.getAttribute("name")) && key.getAttribute("value").equals(primaryKeyValue)) {
					return jsonObject;
				}
			}
		}
		return null;
	}

	private static Element findPatternKey(List<Element> patternKeys, String name) {
		for (Element patternKey : patternKeys) {
			if (Pattern.matches(firstChild(patternKey, "name").getAttribute("regex"), name)) {
				return patternKey;
			}
		}
		return null;
	}

	private static void validateArray(Policy policy, String policyName, JSONArray array, Rule arrayRule) throws ValidationException, RuleException {
		Element policyElement = policy.getArrayPolicy(policyName);
		if (policyElement == null) {
			throw new RuleException(ErrorCode.ERROR_POLICY_NOT_FOUND, "No jsonarray-policy named " + policyName);
		}
		Element jsonArray = firstChild(policyElement, "jsonarray");
		if (jsonArray == null) {
			throw new RuleException(ErrorCode.ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND, "No jsonarray rule in policy " + policyName);
		}
		Map<String, Element> indexValues = new HashMap<>();
		Element anyIndexValue = null;
		for (Element value : childElements(jsonArray, "value")) {
			if (value.hasAttribute("index")) {
				indexValues.put(value.getAttribute("index"), value);
			} else if (anyIndexValue == null) {
				anyIndexValue = value;
			}
		}
		for (int i = 0; i < array.length(); i++) {
			String index = String.valueOf(i);
			Element value = indexValues.getOrDefault(index, anyIndexValue);
			if (value == null) {
				throw fail(ErrorCode.ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND, "No rule for this index", index, true, array.get(i), arrayRule, null);
			}
			array.put(i, checkValue(policy, index, true, array.get(i), value));
		}
	}

	/** Checks one key or array value against its rule element and gives back the cleaned value. */
	private static Object checkValue(Policy policy, String component, boolean isIndex, Object value, Element ruleElement) throws ValidationException, RuleException {
		Rule rule = new Rule(ruleElement);
		if (isVoid(policy, ruleElement, value)) {
			if ("false".equals(ruleElement.getAttribute("_c_allow_void"))) {
				throw fail(ErrorCode.ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED, "Void value is not allowed", component, isIndex, value, rule, null);
			}
			return value;
		}
		String type = ruleElement.hasAttribute("type") ? ruleElement.getAttribute("type") : "String";
		String nestedPolicy = ruleElement.getAttribute("policy");
		if ("JSONObject".equals(type) || "JSONArray".equals(type)) {
			boolean isArray = "JSONArray".equals(type);
			if (!(isArray ? value instanceof JSONArray : value instanceof JSONObject)) {
				throw fail(ErrorCode.ERROR_INPUT_TYPE_NOT_MATCHED, "Value is not a " + type, component, isIndex, value, rule, null);
			}
			if (isArray && !isArraySizeInRange(((JSONArray) value).length(), ruleElement.getAttribute("_c_array_size"))) {
				throw fail(ErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE, "Array size is out of range", component, isIndex, value, rule, null);
			}
			try {
				if (!nestedPolicy.isEmpty() && isArray) {
					validateArray(policy, nestedPolicy, (JSONArray) value, rule);
				} else if (!nestedPolicy.isEmpty()) {
					validateObject(policy, nestedPolicy, (JSONObject) value, rule);
				}
			} catch (ValidationException e) {
				throw fail(e.getErrorCode(), e.getMessage(), component, isIndex, value, rule, e);
			}
			return value;
		}
		if (value instanceof JSONObject || value instanceof JSONArray || JSONObject.NULL.equals(value)
				|| ("String".equals(type) && !(value instanceof String))) {
			throw fail(ErrorCode.ERROR_INPUT_TYPE_NOT_MATCHED, "Value is not a " + type, component, isIndex, value, rule, null);
		}
		String text = "true".equals(ruleElement.getAttribute("_pre_trim")) ? value.toString().trim() : value.toString();
		try {
			switch (type) {
				case "int": Integer.parseInt(text); break;
				case "long": Long.parseLong(text); break;
				case "double": case "float": Double.parseDouble(text); break;
				default: break;
			}
		} catch (NumberFormatException e) {
			throw fail(ErrorCode.ERROR_INPUT_NUMBER_INVALID, "Value is not a valid " + type, component, isIndex, value, rule, null);
		}
		if ("boolean".equals(type) && !"true".equals(text) && !"false".equals(text)) {
			throw fail(ErrorCode.ERROR_INPUT_TYPE_NOT_MATCHED, "Value is not a boolean", component, isIndex, value, rule, null);
		}
		if (text.length() < intAttribute(ruleElement, "min-len", 0)) {
			throw fail(ErrorCode.ERROR_INPUT_LENGTH_MIN, "Value is shorter than min-len", component, isIndex, value, rule, null);
		}
		if (text.length() > intAttribute(ruleElement, "max-len", Integer.MAX_VALUE)) {
			throw fail(ErrorCode.ERROR_INPUT_LENGTH_MAX, "Value is longer than max-len", component, isIndex, value, rule, null);
		}
		if (ruleElement.hasAttribute("regex") && !Pattern.matches(ruleElement.getAttribute("regex"), text)) {
			throw fail(ErrorCode.ERROR_INPUT_PATTERN_NOT_MATCHED, "Value does not match the regex", component, isIndex, value, rule, null);
		}
		return value instanceof String ? text : value;
	}

	/** Whether the value is one of the void values the rule (or else the global configuration) lists. */
	private static boolean isVoid(Policy policy, Element ruleElement, Object value) {
		String voidValueList = ruleElement.hasAttribute("_c_void_value_list") ? ruleElement.getAttribute("_c_void_value_list") : policy.getConfiguration("void.value.list");
		String kind = JSONObject.NULL.equals(value) ? "value.null"
				: "".equals(value) ? "value.empty"
				: value instanceof JSONObject && ((JSONObject) value).isEmpty() ? "jsonobject.empty"
				: value instanceof JSONArray && ((JSONArray) value).isEmpty() ? "jsonarray.empty" : null;
		return kind != null && voidValueList != null && Arrays.asList(voidValueList.split(",\\s*")).contains(kind);
	}

	/** An absent range allows any size; "min-max" bounds it. */
	private static boolean isArraySizeInRange(int size, String range) {
		if (range.isEmpty()) {
			return true;
		}
		String[] bounds = range.split("-");
		return size >= Integer.parseInt(bounds[0].trim()) && size <= Integer.parseInt(bounds[1].trim());
	}

	private static int intAttribute(Element element, String name, int defaultValue) {
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : defaultValue;
	}

	private static ValidationException fail(ErrorCode errorCode, String message, String component, boolean isIndex, Object value, Rule rule, ValidationException cause) {
		return isIndex ? new ArrayValidationException(errorCode, message, component, value, rule, cause)
				: new ValidationException(errorCode, message, component, value, rule, cause);
	}

	private static List<Element> childElements(Element parent, String tagName) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}

	private static Element firstChild(Element parent, String tagName) {
		List<Element> children = childElements(parent, tagName);
		return children.isEmpty() ? null : children.get(0);
	}
}
