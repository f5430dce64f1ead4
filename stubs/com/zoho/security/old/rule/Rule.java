/*
 * Stand-in for the WAF-NG engine's rule (com.zoho.security.old.rule.Rule): one key or value element
 * of a policy file, or (for the top-level rules) a policy name to look up. Outside code not served by
 * any registry; only the members this project calls, plus what the stand-in engine needs.
 */
package com.zoho.security.old.rule;

import com.zoho.security.old.rule.policy.Policy;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Rule {

	private final Element element;
	private final Policy policy;
	private final String policyName;

	public Rule(Element element) {
		this(element, null, null);
	}

	Rule(Element element, Policy policy, String policyName) {
		this.element = element;
		this.policy = policy;
		this.policyName = policyName;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getPolicyName() {
		return policyName;
	}

	/**
	 * The rule element's attributes, with those of its "name" child (a key named by a regex) under
	 * "NAME"; for a top-level rule, the policy name under "policy".
	 */
	public JSONObject toJSON() {
		if (element == null) {
			return new JSONObject().put("policy", policyName);
		}
		JSONObject json = attributesOf(element);
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && "name".equals(child.getNodeName())) {
				json.put("NAME", attributesOf((Element) child));
			}
		}
		return json;
	}

	private static JSONObject attributesOf(Element element) {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return json;
	}
}
