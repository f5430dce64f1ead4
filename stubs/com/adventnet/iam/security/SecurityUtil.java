/*
 * Stand-in for the product framework's security utility (com.adventnet.iam.security.SecurityUtil),
 * which is outside code not served by any registry. Only the members this project calls are here.
 */
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SecurityUtil {

	private static final byte[] SIGNING_KEY = new SecureRandom().generateSeed(32);

	/**
	 * Signs the current time as this service's internal-call signature: "time-HMAC" with a key held
	 * by this process only. The real signature service is not rebuilt here.
	 */
	public static String sign() throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
		byte[] signature = mac.doFinal(time.getBytes(StandardCharsets.UTF_8));
		return time + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
	}

	/**
	 * A namespace-aware document builder; external DTDs and external entities are read only when
	 * the matching flag is set. The error handler is used when given.
	 */
	public static DocumentBuilder createDocumentBuilder(boolean allowExternalDTD, boolean allowExternalEntities, org.xml.sax.ErrorHandler errorHandler) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(allowExternalEntities);
		DocumentBuilder builder;
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", allowExternalDTD);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", allowExternalEntities);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", allowExternalEntities);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		if (errorHandler != null) {
			builder.setErrorHandler(errorHandler);
		}
		return builder;
	}

	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * A W3C XML Schema factory; external DTDs and external schemas (file: and jar: locations, as
	 * needed by xs:include and xs:redefine) are reachable only when the matching flag is set.
	 */
	public static SchemaFactory createXMLSchemaFactory(boolean allowExternalDTD, boolean allowExternalSchema) {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		try {
			factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, allowExternalDTD ? "file,jar" : "");
			factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, allowExternalSchema ? "file,jar" : "");
		} catch (SAXException e) {
			throw new IllegalStateException(e);
		}
		return factory;
	}

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	/** The element's attributes as name to value. */
	public static HashMap<String, String> convertToMap(Element element) {
		HashMap<String, String> map = new HashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			map.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return map;
	}

	/** The context name of a context path: "/app" gives "app", the empty path or "/" gives "ROOT". */
	public static String getContextName(String contextPath) {
		if (contextPath == null) {
			return null;
		}
		String name = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
		return name.isEmpty() ? "ROOT" : name;
	}
}
