/*
 * Stand-in for the WAF-NG engine's policy (com.zoho.security.old.rule.policy.Policy): the
 * jsonobject-policy and jsonarray-policy elements of its policy files, by name, and the files'
 * global configurations. Outside code not served by any registry.
 */
package com.zoho.security.old.rule.policy;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Policy {

	private final Map<String, Element> objectPolicies = new HashMap<>();
	private final Map<String, Element> arrayPolicies = new HashMap<>();
	private final Map<String, String> configurations = new HashMap<>();

	/** Adds the policies and global configurations of one policy file; a later policy of the same name wins. */
	void load(Document document) {
		putByName(document.getElementsByTagName("jsonobject-policy"), objectPolicies);
		putByName(document.getElementsByTagName("jsonarray-policy"), arrayPolicies);
		configurations.putAll(configurationsOf(document.getDocumentElement()));
	}

	private static void putByName(NodeList policies, Map<String, Element> byName) {
		for (int i = 0; i < policies.getLength(); i++) {
			Element policy = (Element) policies.item(i);
			byName.put(policy.getAttribute("name"), policy);
		}
	}

	public Element getObjectPolicy(String name) {
		return objectPolicies.get(name);
	}

	public Element getArrayPolicy(String name) {
		return arrayPolicies.get(name);
	}

	/** A global configuration value, or null. */
	public String getConfiguration(String name) {
		return configurations.get(name);
	}

	/** The name and value of each configurations/configuration child of the element. */
	public static Map<String, String> configurationsOf(Element parent) {
		Map<String, String> result = new HashMap<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && "configurations".equals(child.getNodeName())) {
				NodeList configurationList = ((Element) child).getElementsByTagName("configuration");
				for (int i = 0; i < configurationList.getLength(); i++) {
					Element configuration = (Element) configurationList.item(i);
					result.put(configuration.getAttribute("name"), configuration.getAttribute("value"));
				}
			}
		}
		return result;
	}
}
