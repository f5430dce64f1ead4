/*
 * Stand-in for the installer's utility class (com.adventnet.tools.update.UpdateManagerUtil), outside
 * code that no registry serves. It reads the files it is given:
 *  - a patch (.ppm, a zip) carries inf.xml at its root; the stand-in reads
 *    <HotSwapHandler class="..."><Dependent path="entry/in/patch"/>...</HotSwapHandler> from it;
 *  - um_instance.config is a properties file with KeyStorePassword and EncryptionKey.
 * Only the members this project calls are here.
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class UpdateManagerUtil {

    private UpdateManagerUtil() {
    }

    /** The installer runs from the current directory, which it reports as ".". */
    public static String getHomeDirectory() {
        return ".";
    }

    public static XmlData getInfXmlData(String ppmPath) throws Exception {
        try (ZipFile ppm = new ZipFile(ppmPath)) {
            ZipEntry inf = ppm.getEntry("inf.xml");
            if (inf == null) {
                throw new IOException("inf.xml not found in the patch " + ppmPath);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc;
            try (InputStream in = ppm.getInputStream(inf)) {
                doc = factory.newDocumentBuilder().parse(in);
            }
            NodeList handlers = doc.getElementsByTagName("HotSwapHandler");
            if (handlers.getLength() == 0) {
                return new XmlData(null, new ArrayList<>());
            }
            Element handler = (Element) handlers.item(0);
            List<String> dependents = new ArrayList<>();
            NodeList dependentNodes = handler.getElementsByTagName("Dependent");
            for (int i = 0; i < dependentNodes.getLength(); i++) {
                dependents.add(((Element) dependentNodes.item(i)).getAttribute("path"));
            }
            String className = handler.getAttribute("class");
            return new XmlData(className.isEmpty() ? null : className, dependents);
        }
    }

    public static InstanceConfig getInstanceConfig(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            properties.load(in);
        }
        return new InstanceConfig(properties.getProperty("KeyStorePassword"), properties.getProperty("EncryptionKey"));
    }

    /** A container of patches is a patch whose entries include further .ppm files. */
    public static boolean isContainerOfPatches(String ppmPath) throws IOException {
        try (ZipFile ppm = new ZipFile(ppmPath)) {
            return ppm.stream().anyMatch(entry -> entry.getName().endsWith(".ppm"));
        }
    }
}
