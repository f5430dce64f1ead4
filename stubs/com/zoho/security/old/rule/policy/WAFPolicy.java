/*
 * Stand-in for the WAF-NG engine's registered policy (com.zoho.security.old.rule.policy.WAFPolicy):
 * policies are read from policy files and registered under a name for later validation. Outside code
 * not served by any registry.
 */
package com.zoho.security.old.rule.policy;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class WAFPolicy extends Policy {

	private static final Map<String, WAFPolicy> ROOT_CONFIGS = new ConcurrentHashMap<>();

	/** Reads the policy files (paths separated by ", ") and registers them as one policy under the name. */
	public static void init(String name, String filePaths) throws Exception {
		WAFPolicy policy = new WAFPolicy();
		for (String filePath : filePaths.split(", ")) {
			policy.load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath)));
		}
		ROOT_CONFIGS.put(name, policy);
	}

	/** The policy registered under the name, or null. */
	public static WAFPolicy getRootConfig(String name) {
		return ROOT_CONFIGS.get(name);
	}
}
