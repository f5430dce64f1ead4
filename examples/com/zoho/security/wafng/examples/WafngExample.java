/*
 * Copies a sample security XML into a fresh temporary folder, runs AgentToWAFNGConvertor on that
 * copy with empty filter properties, and prints the non-blank lines of the converted file written
 * beside it. Then validate checks four JSON inputs against templates by name through
 * JSONValidator, printing either the result or the details of the IAMSecurityException that
 * rejects them.
 */
package com.zoho.security.wafng.examples;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.wafng.AgentToWAFNGConvertor;
import com.zoho.security.wafng.JSONValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * Converts a security configuration with JSON templates (by default examples/wafng/sample-security.xml)
 * into a WAF-NG policy, then validates JSON values against its templates. The sample is copied to a
 * temporary folder first, because the converter writes its output beside the input.
 */
public class WafngExample {

	public static void main(String[] args) throws Exception {
		Path sample = Path.of(args.length > 0 ? args[0] : "examples/wafng/sample-security.xml");
		Path folder = Files.createTempDirectory("wafng");
		Path input = folder.resolve(sample.getFileName());
		// The name is derived from the sample's, so sample-security.xml gives
		// sample-security-wafng.xml; replace changes every ".xml" in the name, not only the
		// suffix.
		Path output = folder.resolve(sample.getFileName().toString().replace(".xml", "-wafng.xml"));
		Files.copy(sample, input, StandardCopyOption.REPLACE_EXISTING);
		// Files registered for deleteOnExit are deleted in reverse order, so the two files go
		// before the folder that holds them.
		for (Path path : List.of(folder, input, output)) {
			path.toFile().deleteOnExit();
		}

		SecurityFilterProperties properties = new SecurityFilterProperties(Collections.emptyMap(), Collections.emptyList());
		new AgentToWAFNGConvertor(properties, List.<File>of(input.toFile())).initConfigurations();
		System.out.println("Converted " + sample + " to " + output + ":");
		Files.readAllLines(output).stream().filter(line -> !line.isBlank()).forEach(System.out::println);

		validate("user", "{\"name\": \"alice_01\", \"age\": 34, \"tags\": [\"admin\", \"ops\"], \"address\": {\"city\": \" Chennai \", \"zip\": \"60001\"}}", false);
		validate("tags", "[\"dev\", \"qa\"]", true);
		validate("user", "{\"name\": \"alice_01\", \"tags\": [\"admin\", \"Ops!\"]}", false);
		validate("order", "{\"id\": 7}", false);
	}

	private static void validate(String template, String json, boolean isArray) {
		System.out.println();
		System.out.println("Template " + template + ", input " + json);
		try {
			JSONValidator validator = new JSONValidator(template, json);
			// isArray picks validateArray for a JSON array and validateObject for an object, so it
			// must match the shape of the input.
			System.out.println("  valid: " + (isArray ? validator.validateArray() : validator.validateObject()));
		} catch (IAMSecurityException e) {
			System.out.println("  rejected: " + e.getErrorCode() + ", parameter " + e.getParameterName() + ", trace " + e.getJsonExceptionTrace());
			// The rule line is printed only when the exception carries one.
			if (e.getParameterRule() != null) {
				System.out.println("  rule: " + e.getParameterRule());
			}
		}
	}
}
