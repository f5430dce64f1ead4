/*
 * Stand-in for the installer's record of installed versions
 * (com.adventnet.tools.update.installer.VersionProfile), outside code that no registry serves. It reads
 * a specs.xml whose <Version name="..."/> elements, in document order, are the installed versions.
 * Only the members this project calls are here.
 */
package com.adventnet.tools.update.installer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VersionProfile {

    private static final Logger LOGGER = Logger.getLogger(VersionProfile.class.getName());
    private static final VersionProfile INSTANCE = new VersionProfile();

    private String[] versions;

    private VersionProfile() {
    }

    public static VersionProfile getInstance() {
        return INSTANCE;
    }

    /** Reads the document; a missing or unreadable one leaves no versions (null). */
    public synchronized void readDocument(String specsXmlPath, boolean validating, boolean namespaceAware) {
        versions = null;
        File file = new File(specsXmlPath);
        if (!file.isFile()) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validating);
            factory.setNamespaceAware(namespaceAware);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(file);
            NodeList nodes = doc.getElementsByTagName("Version");
            String[] read = new String[nodes.getLength()];
            for (int i = 0; i < read.length; i++) {
                read[i] = ((Element) nodes.item(i)).getAttribute("name");
            }
            versions = read;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read " + specsXmlPath, e);
        }
    }

    public synchronized String[] getTheVersions() {
        return versions;
    }
}
