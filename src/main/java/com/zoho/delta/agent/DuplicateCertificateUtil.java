package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keystore and signature-file helpers for the agent. The keystore is
 * &lt;keyStoreDir&gt;/DeltaAgentUtil.getKeyStoreBasedOnDomain(); a blacklisted certificate is kept in it
 * under an alias starting with "blacklisted_", which verifyPatch reports as a blacklisted signer.
 */
public class DuplicateCertificateUtil {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Type only, so KeyStore.getInstance takes the first installed provider that supports PKCS12.
     */
    public static final String KEYSTORE_TYPE = "PKCS12";

    private static final String BLACKLISTED_PREFIX = "blacklisted_";

    private static Path keyStorePath(String keyStoreDir) {
        return Paths.get(keyStoreDir, DeltaAgentUtil.getKeyStoreBasedOnDomain());
    }

    /**
     * Loads the keystore, or an empty one when the file does not exist yet.
     */
    private static KeyStore load(String keyStoreDir, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        Path path = keyStorePath(keyStoreDir);
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                // A wrong password makes load throw.
                keyStore.load(in, password.toCharArray());
            }
        } else {
            // An empty keystore in memory only; nothing is written until store.
            keyStore.load(null, password.toCharArray());
        }
        return keyStore;
    }

    private static void store(KeyStore keyStore, String keyStoreDir, String password) throws Exception {
        // Truncates an existing file; the directory must already exist.
        try (OutputStream out = Files.newOutputStream(keyStorePath(keyStoreDir))) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * Every alias with its certificate, blacklisted ones included; empty when the keystore cannot be
     * read.
     */
    public static Map<String, X509Certificate> getCertificatesWithAlias(String keyStoreDir, String password) {
        Map<String, X509Certificate> certificates = new LinkedHashMap<>();
        try {
            KeyStore keyStore = load(keyStoreDir, password);
            for (String alias : Collections.list(keyStore.aliases())) {
                // Key entries count too, through their certificate; non-X.509 certificates are
                // skipped.
                if (keyStore.getCertificate(alias) instanceof X509Certificate) {
                    certificates.put(alias, (X509Certificate) keyStore.getCertificate(alias));
                }
            }
        } catch (Exception e) {
            // Any failure, a wrong password included, is logged and returns the entries read so
            // far.
            LOGGER.log(Level.SEVERE, "Unable to read certificates from the keystore in " + keyStoreDir, e);
        }
        return certificates;
    }

    /**
     * The certificates that may verify patches, that is all but the blacklisted ones.
     */
    public static List<X509Certificate> getCertificates(String keyStoreDir, String password) throws Exception {
        // Unlike getCertificatesWithAlias, a read failure is thrown here.
        KeyStore keyStore = load(keyStoreDir, password);
        List<X509Certificate> certificates = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (!alias.startsWith(BLACKLISTED_PREFIX) && keyStore.getCertificate(alias) instanceof X509Certificate) {
                certificates.add((X509Certificate) keyStore.getCertificate(alias));
            }
        }
        return certificates;
    }

    public static boolean isCertificateExists(X509Certificate certificate, String keyStoreDir, String password) throws Exception {
        return getAlias(certificate, keyStoreDir, password) != null;
    }

    public static boolean isBlackListed(X509Certificate certificate, String keyStoreDir, String password) throws Exception {
        String alias = getAlias(certificate, keyStoreDir, password);
        return alias != null && alias.startsWith(BLACKLISTED_PREFIX);
    }

    /**
     * The alias the certificate is stored under, or null when it is not in the keystore.
     */
    public static String getAlias(X509Certificate certificate, String keyStoreDir, String password) throws Exception {
        // Matches by certificate equality. A missing keystore loads empty, so the answer is null.
        return load(keyStoreDir, password).getCertificateAlias(certificate);
    }

    /**
     * Adds the certificate as a trusted entry, creating the keystore when it does not exist.
     */
    public static void importCertificate(X509Certificate certificate, String keyStoreDir, String password) throws Exception {
        KeyStore keyStore = load(keyStoreDir, password);
        // A certificate already present under any alias, a blacklisted one included, is left as is
        // and nothing is written.
        if (keyStore.getCertificateAlias(certificate) == null) {
            // Alias from the hex serial, e.g. serial 255 gives "ff".
            keyStore.setCertificateEntry(newAlias(keyStore, certificate.getSerialNumber().toString(16)), certificate);
            store(keyStore, keyStoreDir, password);
        }
    }

    /**
     * Moves the certificate to a "blacklisted_" alias, adding it when the keystore lacks it, so a
     * patch signed with it is recognised and refused.
     */
    public static void blackListCertificate(X509Certificate certificate, String keyStoreDir, String password) throws Exception {
        KeyStore keyStore = load(keyStoreDir, password);
        String alias = keyStore.getCertificateAlias(certificate);
        // Already blacklisted: the keystore is not rewritten.
        if (alias != null && alias.startsWith(BLACKLISTED_PREFIX)) {
            return;
        }
        if (alias != null) {
            // The old entry goes first, so the certificate is then found only under its
            // blacklisted alias.
            keyStore.deleteEntry(alias);
        }
        // For example, alias "ff" becomes "blacklisted_ff".
        String base = BLACKLISTED_PREFIX + (alias != null ? alias : certificate.getSerialNumber().toString(16));
        keyStore.setCertificateEntry(newAlias(keyStore, base), certificate);
        store(keyStore, keyStoreDir, password);
    }

    private static String newAlias(KeyStore keyStore, String base) throws Exception {
        String alias = base.toLowerCase(Locale.ROOT);
        // Suffixes count up from 1: "ff" taken gives "ff_1", then "ff_2".
        for (int i = 1; keyStore.containsAlias(alias); i++) {
            alias = base.toLowerCase(Locale.ROOT) + "_" + i;
        }
        return alias;
    }

    /**
     * Issued by its own subject and verified by its own key.
     */
    public static boolean isSelfSigned(X509Certificate certificate) {
        // The name check comes first; the signature is verified only when subject equals issuer.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            // Any verification failure, such as a wrong signature or an unsupported algorithm,
            // counts as not self-signed.
            return false;
        }
    }

    public static boolean isKeyStoreExists(String keyStoreDir) {
        return Files.isRegularFile(keyStorePath(keyStoreDir));
    }

    /**
     * Rewrites the agent keystore (under server_home/conf) through the active, FIPS, provider: the
     * entries are read with the JDK's own provider, which the FIPS provider cannot do, and stored again
     * as a KEYSTORE_TYPE keystore of the active provider. The password is the one in
     * um_instance.config.
     */
    public static void migrateKeyStoreInFIPS() throws Exception {
        String keyStoreDir = DeltaAgentUtil.server_home + File.separator + "conf";
        String password = UpdateManagerUtil.getInstanceConfig(keyStoreDir + File.separator + "um_instance.config").getKeyStorePassword();
        char[] pass = password.toCharArray();
        // Asks for the SUN provider by name; getInstance throws if it is not installed.
        KeyStore source = KeyStore.getInstance("JKS", "SUN");
        try (InputStream in = Files.newInputStream(keyStorePath(keyStoreDir))) {
            source.load(in, pass);
        }
        KeyStore target = KeyStore.getInstance(KEYSTORE_TYPE);
        target.load(null, pass);
        for (Enumeration<String> aliases = source.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (source.isKeyEntry(alias)) {
                // The key password is taken to be the keystore password.
                Key key = source.getKey(alias, pass);
                target.setKeyEntry(alias, key, pass, source.getCertificateChain(alias));
            } else {
                target.setCertificateEntry(alias, source.getCertificate(alias));
            }
        }
        // Written to the same path it was read from, replacing the JKS file.
        store(target, keyStoreDir, password);
        LOGGER.log(Level.INFO, "KeyStore in {0} migrated to the {1} provider.", new Object[]{keyStoreDir, target.getProvider().getName()});
    }

    /**
     * Entries directly under META-INF that belong to the jar signature: the manifest, signature files,
     * signature blocks and SIG-* files.
     */
    public static boolean isSigningRelated(String name) {
        // Locale.ENGLISH keeps case mapping locale-independent, e.g. a Turkish default would map
        // "i" to a dotted capital.
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (!upper.startsWith("META-INF/")) {
            return false;
        }
        String fileName = upper.substring("META-INF/".length());
        // Only direct children of META-INF; "META-INF/maven/pom.xml" is excluded.
        if (fileName.indexOf('/') != -1) {
            return false;
        }
        // "meta-inf/cert.sf" and "META-INF/SIG-x" count; "META-INF/app.properties" does not.
        return fileName.equals("MANIFEST.MF") || isBlockOrSF(fileName) || fileName.startsWith("SIG-");
    }

    /**
     * Signature files (.SF) and signature blocks (.RSA, .DSA, .EC).
     */
    public static boolean isBlockOrSF(String name) {
        String upper = name.toUpperCase(Locale.ENGLISH);
        return upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC");
    }

    /**
     * The end-entity certificate of a chain: the one that issued no other certificate in it.
     */
    public static X509Certificate getClientCertificate(X509Certificate[] chain) {
        // A null or empty chain gives null.
        if (chain == null || chain.length == 0) {
            return null;
        }
        for (X509Certificate candidate : chain) {
            boolean issuedAnother = false;
            for (X509Certificate other : chain) {
                // Self-signed certificates never count as issued by the candidate, so a copy of a
                // self-signed candidate does not mark it.
                if (other != candidate && !other.getSubjectX500Principal().equals(other.getIssuerX500Principal())
                        && other.getIssuerX500Principal().equals(candidate.getSubjectX500Principal())) {
                    issuedAnother = true;
                    break;
                }
            }
            // The first one in chain order wins.
            if (!issuedAnother) {
                return candidate;
            }
        }
        // Reached only when every certificate issued another, as in a cycle; then the first entry
        // is returned.
        return chain[0];
    }
}
