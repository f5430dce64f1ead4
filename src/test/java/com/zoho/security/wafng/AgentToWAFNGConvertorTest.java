/*
 * Converts security XML files into WAFNG form and checks the written file and the registered
 * policies. Each conversion writes next to its input, with "-wafng" added before ".xml".
 * convertSample is also used by JSONValidatorTest to register the sample's templates before it
 * validates. The cases cover minified input, dynamic templates written as ${key}(prefix), and a
 * reference to an undefined template.
 */
package com.zoho.security.wafng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.old.rule.policy.WAFPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentToWAFNGConvertorTest {

	/** Copies the example's sample into the folder, converts it and gives back the converted file. */
	static Path convertSample(Path folder) throws Exception {
		// Files.copy refuses an existing target; each test gets a fresh TempDir.
		Path input = Files.copy(Path.of("examples/wafng/sample-security.xml"), folder.resolve("sample-security.xml"));
		convert(input);
		// For sample-security.xml the converter writes sample-security-wafng.xml.
		return folder.resolve("sample-security-wafng.xml");
	}

	private static void convert(Path input) {
		// Empty properties: the conversion depends only on the given file.
		SecurityFilterProperties properties = new SecurityFilterProperties(Collections.emptyMap(), Collections.emptyList());
		// initConfigurations both writes the converted file and registers the policies, such as
		// the root config checked in the first test.
		new AgentToWAFNGConvertor(properties, List.<File>of(input.toFile())).initConfigurations();
	}

	@Test
	void convertsTemplatesAndRegistersThePolicy(@TempDir Path folder) throws Exception {
		String converted = Files.readString(convertSample(folder));
		assertTrue(converted.contains("<jsonobject-policy name=\"user\">"));
		assertTrue(converted.contains("<jsonarray-policy name=\"tags\">"));
		assertTrue(converted.contains("regex=\"[a-z]+\""), "regex names are replaced by their patterns");
		assertNotNull(WAFPolicy.getRootConfig("ROOT_JSON_VALIDATION_VIA_API"));
	}

	@Test
	void convertsAFileWithoutWhitespaceLikeAnIndentedOne(@TempDir Path folder) throws Exception {
		// One line with no whitespace: id and region are shared keys under jsontemplates, name
		// belongs to the place template.
		Path input = Files.writeString(folder.resolve("minified.xml"), "<security><regex name=\"digits\" value=\"[0-9]+\"/><regex name=\"code\" value=\"[0-9]{2}\"/>"
				+ "<jsontemplates><key name=\"id\" regex=\"digits\"/><key name=\"region\" regex=\"code\"/>"
				+ "<jsontemplate name=\"place\"><key name=\"name\" regex=\"digits\"/></jsontemplate></jsontemplates></security>");
		convert(input);
		assertFalse(Files.readString(folder.resolve("minified-wafng.xml")).contains("<regex"), "every element beside the templates is removed");
		// The shared keys are accepted on "place": region "42" matches [0-9]{2} and comes back
		// unchanged.
		assertEquals("42", new JSONValidator("place", "{\"id\":\"7\",\"region\":\"42\"}").validateObject().getString("region"), "every shared key is kept");
	}

	@Test
	void dynamicTemplateReferredToByTwoKeysGivesOneDynamicPolicy(@TempDir Path folder) throws Exception {
		Path input = Files.writeString(folder.resolve("dynamic.xml"), "<security><jsontemplates><jsontemplate name=\"order\">"
				+ "<key name=\"from\" type=\"JSONObject\" template=\"${kind}(shape)\"/><key name=\"to\" type=\"JSONObject\" template=\"${kind}(shape)\"/>"
				+ "</jsontemplate><jsontemplate name=\"shape.circle\"><key name=\"radius\" type=\"int\"/></jsontemplate></jsontemplates></security>");
		convert(input);
		// Splitting on the marker gives 2 parts when it occurs once, so the two keys share one
		// dynamic policy for kind.
		assertEquals(2, Files.readString(folder.resolve("dynamic-wafng.xml")).split("primary-key=\"kind\"").length);
	}

	@Test
	void twoDynamicTemplatesOfOnePrefixEachGetTheObjects(@TempDir Path folder) throws Exception {
		Path input = Files.writeString(folder.resolve("dynamic-keys.xml"), "<security><jsontemplates><jsontemplate name=\"order\">"
				+ "<key name=\"from\" type=\"JSONObject\" template=\"${kind}(shape)\"/><key name=\"to\" type=\"JSONObject\" template=\"${form}(shape)\"/>"
				+ "</jsontemplate><jsontemplate name=\"shape.circle\"><key name=\"radius\" type=\"int\"/></jsontemplate></jsontemplates></security>");
		convert(input);
		String converted = Files.readString(folder.resolve("dynamic-keys-wafng.xml"));
		// Parts minus one counts occurrences: 3 means the circle's own policy plus one dynamic
		// policy each for kind and form.
		assertEquals(3, converted.split("name=\"radius\"").length - 1, "the template's own policy and both dynamic policies hold its object");
	}

	@Test
	void rejectsAReferenceToAnUndefinedTemplate(@TempDir Path folder) throws Exception {
		Path input = Files.writeString(folder.resolve("undefined.xml"), "<security><jsontemplates><jsontemplate name=\"order\">"
				+ "<key name=\"customer\" type=\"JSONObject\" template=\"customer\"/></jsontemplate></jsontemplates></security>");
		// "customer" names no template in the file, so the conversion throws.
		RuntimeException e = assertThrows(RuntimeException.class, () -> convert(input));
		assertEquals("INVALID_JSON_TEMPLATE_CONFIGURATION_FOR_API_VALIDATION", e.getMessage());
	}
}
