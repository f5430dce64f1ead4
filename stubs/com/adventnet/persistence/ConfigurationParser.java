// Stand-in for the persistence framework's reader of persistence-configurations.xml. A setting is
// an element whose "name" attribute is the setting's name, with the value in its "value"
// attribute or its text; an element named after the setting, holding the value as text, is read
// too.
package com.adventnet.persistence;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationParser {

    private final Document document;

    public ConfigurationParser(String confFile) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            document = factory.newDocumentBuilder().parse(new File(confFile));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot parse " + confFile, e);
        }
    }

    /**
     * The value of the named setting, or null when it is not configured.
     */
    public String getConfigurationValue(String name) {
        NodeList elements = document.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (name.equals(element.getAttribute("name"))) {
                return element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent().trim();
            }
        }
        NodeList named = document.getElementsByTagName(name);
        return named.getLength() == 0 ? null : named.item(0).getTextContent().trim();
    }
}
