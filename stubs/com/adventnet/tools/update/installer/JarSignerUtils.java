/*
 * Stand-in for the installer's archive signature check (com.adventnet.tools.update.installer.JarSignerUtils),
 * outside code that no registry serves. The JDK does the work: the jar is read with verification on,
 * and every signer's certificate chain must validate (PKIX, no revocation check) against the JVM's
 * default trust store. Only the member this project calls is here.
 */
package com.adventnet.tools.update.installer;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class JarSignerUtils {

    private static final Logger LOGGER = Logger.getLogger(JarSignerUtils.class.getName());

    private JarSignerUtils() {
    }

    /**
     * True when every non-directory entry outside META-INF is signed and each signer chains to a
     * trusted authority; false for unsigned, tampered or self-signed archives.
     */
    public static boolean isTrustedArchive(String archivePath) {
        Set<CodeSigner> signers = new HashSet<>();
        try (JarFile jar = new JarFile(archivePath, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading to the end verifies the entry's digest
                    }
                }
                if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/")) {
                    continue;
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null) {
                    return false;
                }
                signers.addAll(java.util.Arrays.asList(entrySigners));
            }
            if (signers.isEmpty()) {
                return false;
            }
            PKIXParameters parameters = new PKIXParameters(trustAnchors());
            parameters.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            for (CodeSigner signer : signers) {
                validator.validate(signer.getSignerCertPath(), parameters);
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Archive " + archivePath + " is not trusted: " + e);
            return false;
        }
    }

    private static Set<TrustAnchor> trustAnchors() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        Set<TrustAnchor> anchors = new HashSet<>();
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate issuer : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    anchors.add(new TrustAnchor(issuer, null));
                }
            }
        }
        return anchors;
    }
}
