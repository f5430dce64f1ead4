/*
 * Runs a background agent that pulls certificates and patch information from a patch server,
 * downloads and verifies ppm files, gathers end-user consents, tries hot-swapping and schedules a
 * timed installer. The constructor loads and validates delta_agent.properties, builds the
 * pluggable provider, validator, installer and proxy classes named there, starts a Timer whose
 * task calls autoSync, and starts a daemon thread that reloads schedule settings when the conf
 * directory changes. autoSync holds a one-permit semaphore while syncCertificatesAndPatches
 * refreshes the keystore, filters and routes patches, downloads, checksums and verifies them and
 * stores the chosen route in patchList. Only a fully successful scheduled pass goes on to
 * applyHotSwap and schedule. Static fields hold the single instance, the normalized properties,
 * the versioning component and the proxy provider, and every step reports progress by publishing
 * PatchStatus events.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.CommonUtil;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.EULA;
import com.adventnet.tools.update.installer.EULAUtils;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.UpdateManager;
import com.adventnet.tools.update.installer.VersionChecker;
import com.adventnet.tools.update.installer.VersionProfile;
import com.zoho.delta.wrapper.WrapperAPI;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs patches from the patch server and schedules them for installation.
 */
public class DeltaAgent implements MessageListener {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();
    /*
     * Timer running the periodic sync task
     */
    protected static Timer timer;
    /**
     * Shared configuration, replaced on each load in the constructor; validate and
     * validateScheduleInputs then rewrite several values in place, so later readers see the
     * normalized form, for example init.delay and schedule.periodicity as millisecond strings and
     * the retry counts clamped to 1..5.
     */
    private static OrderedProperties properties;
    /**
     * Optional; stays null when patchinfo.validator.class is blank, and syncCertificatesAndPatches
     * then skips the extra getValidPatches step.
     */
    private PatchInfoValidator patchInfoValidator;
    /**
     * Source of every end-user decision used here: the halt flag, certificate and self-signed
     * patch consent, EULA and hotswap consent, and the schedule time; created in init from
     * input.provider.class.
     */
    private AgentInputProvider agentInputProvider;
    /**
     * To hold component information
     */
    public static Component component;
    /**
     * Passed to each TaskScheduler that schedule() creates; init rejects a configured class that
     * is not a PatchInstallerTask.
     */
    private PatchInstallerTask patchInstallerTask;
    /**
     * Set true only at the very end of a scheduled, not on-demand, sync that passed every check;
     * autoSync reads it to choose between hotswap-and-schedule and its fallback, then resets it in
     * finally.
     */
    private boolean isAutoSyncSuccessForSchedule = false;
    /**
     * Recorded by the constructor as soon as initialization starts, so getInstance returns this
     * object even when validation later disabled the agent.
     */
    private static DeltaAgent deltaAgent;
    /**
     * To hold the instance of ProxyProvider
     */
    protected static ProxyProvider proxyProvider;

    /**
     * Null before init has run, or when proxyprovider.class is set to a blank value, because init
     * skips creation in that case.
     */
    protected static ProxyProvider getProxyProvider() {
        return proxyProvider;
    }

    /**
     * Single permit: autoSync holds it for a whole sync, and AgentConfWatcher acts on a file
     * change only while the permit is free, so settings are not swapped under a running sync.
     */
    static final Semaphore SEMAPHORE = new Semaphore(1);

    /**
     * Scratch holder for the event being built; overwritten before each publish, so its value only
     * means something right after an assignment.
     */
    private PatchStatus patchStatus;
    /**
     * Absolute path of server_home/conf, set in init; the keystore used for certificate sync,
     * removal and patch verification lives here.
     */
    private String keyStoreDir;
    /**
     * Becomes true when the SecureRandom provider is not BCFIPS or after a successful migration;
     * while false, the FIPS check runs again on every certificate sync, including when the
     * keystore loads fine.
     */
    private boolean keyStoreMigratedInFIPS = false;
    /**
     * Static guard checked by the constructor and onMessage; it is set before any loading and no
     * code in this class sets it back, so it stays true even when initialization returns early or
     * throws.
     */
    private static boolean isRunning = false;
    /**
     * From skip.pending.hotswap; when true, a patch that was hotswapped but not yet installed no
     * longer stops the sync from looking for new upgrades.
     */
    private boolean skipPendingHotswapCheck;
    /**
     * Route chosen by the last successful sync; applyHotSwap and schedule work on it, and schedule
     * writes it to patches.props.
     */
    private List<PatchInfo> patchList = new ArrayList<>();
    /**
     * Holds a sync's route while the pause_agent_patching file exists, so the download and
     * verification loops see an empty list; schedule moves these entries back into patchList.
     */
    private List<PatchInfo> tempPatchInfo = new ArrayList<>();
    /**
     * Server certificate lists from the common and product syncs, keyed by status such as active,
     * blacklisted and expired; cleared before each certificate sync and handed to
     * removeCertificates once both syncs are done.
     */
    private Map<String, List<X509Certificate>> aggregatorCertInfoMap = new HashMap<>();
    /**
     * Set by checkAndEnableWrapperFilter from the wrapper's restart filter settings; false until
     * that is called.
     */
    private boolean isWrapperFilterEnabled = false;
    /**
     * To check if the autoSync is successful for first time
     */
    private boolean firstAutoSyncSuccess = false;
    /**
     * To check if triggered from OnDemand Sync
     */
    private boolean onDemandSync = false;
    /**
     * To check if the base component version is changed after
     * applying hotswapped patch
     */
    private String oldBaseVersion = "";

    @Override
    public void onMessage(Object msg) {
        // Only a Properties message whose message property equals Server Started, case ignored, is
        // handled; any other message is ignored.
        if (msg instanceof Properties && "Server Started".equalsIgnoreCase(((Properties) msg).getProperty("message"))) {
            // Checking first avoids the DELTA_AGENT_ALREADY_INITIALIZED exception the constructor
            // throws for a second initialization.
            if (!isRunning()) {
                LOGGER.info("Server startup notification received in Delta Agent.");
                // The constructor does the full initialization and makes this object the
                // singleton; checkAndEnableWrapperFilter then records on that same object whether
                // the wrapper restart filter is configured.
                new DeltaAgent().checkAndEnableWrapperFilter();
            } else {
                LOGGER.info("DeltaAgent already initialized and running, cannot initialize again.");
            }
        }
    }

    /**
     * Watches server_home/conf for modifications to delta_agent.properties and applies changed
     * schedule and sync settings without a restart; runs on the daemon thread the constructor
     * starts after the timer.
     */
    final class AgentConfWatcher implements Runnable {

        @Override
        public void run() {
            Path auConfFilePath = Paths.get(DeltaAgentUtil.server_home + File.separator + "conf");
            // The loop has no exit of its own, so it ends only through an exception;
            // try-with-resources then closes the watch service and the catch below logs the cause.
            try (WatchService fixesWatchService = FileSystems.getDefault().newWatchService()) {
                // Only ENTRY_MODIFY is registered, so creating or deleting the properties file
                // raises no event here.
                auConfFilePath.register(fixesWatchService, StandardWatchEventKinds.ENTRY_MODIFY);
                while (true) {
                    // take() blocks until the directory has at least one queued event; the sleep
                    // that follows gives the writer time to release the file before it is read.
                    WatchKey fixesWatchKey = fixesWatchService.take();
                    // Waits for the modified file to get unlocked
                    Thread.sleep(2000);
                    for (WatchEvent<?> event : fixesWatchKey.pollEvents()) {
                        // Events are acted on only when no sync holds the semaphore permit; a
                        // change made while a sync runs is skipped and is picked up only by a
                        // later modify event.
                        if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && event.context().toString().endsWith("delta_agent.properties") && SEMAPHORE.availablePermits() == 1) {
                            // A fresh copy is read so the shared properties change only for the
                            // keys compared below; other edited keys take effect only after a
                            // restart.
                            OrderedProperties reloadedProps = DeltaAgentUtil.getProps(Paths.get(DeltaAgentUtil.propFileLoc));
                            if (reloadedProps != null) {
                                // Normalizes the reloaded copy exactly as startup did, so values
                                // compare in the same form, e.g. periodicity 2 with hours becomes
                                // 7200000 on both sides; an invalid time unit throws and ends this
                                // watcher thread.
                                validateScheduleInputs(reloadedProps);
                                boolean updateTimer = false;
                                // Changes to the time unit, periodicity or reminder period restart
                                // the timer; the sync flags below are read at every sync, so
                                // copying them into the shared properties is enough.
                                if (!properties.getProperty("schedule.timeunit").equals(reloadedProps.getProperty("schedule.timeunit"))) {
                                    updateTimer = true;
                                    properties.setProperty("schedule.timeunit", reloadedProps.getProperty("schedule.timeunit"));
                                }
                                if (!properties.getProperty("schedule.periodicity").equals(reloadedProps.getProperty("schedule.periodicity"))) {
                                    updateTimer = true;
                                    properties.setProperty("schedule.periodicity", reloadedProps.getProperty("schedule.periodicity"));
                                }
                                if (!properties.getProperty("reminder.periodicity").equals(reloadedProps.getProperty("reminder.periodicity"))) {
                                    updateTimer = true;
                                    properties.setProperty("reminder.periodicity", reloadedProps.getProperty("reminder.periodicity"));
                                }
                                // Both sides default to true, so a key absent from both files
                                // counts as unchanged.
                                if (!properties.getProperty("sync.certificates", "true").equals(reloadedProps.getProperty("sync.certificates", "true"))) {
                                    LOGGER.info("Resetting sync certificates property.");
                                    properties.setProperty("sync.certificates", reloadedProps.getProperty("sync.certificates", "true"));
                                }
                                // Both sides default to emergency; the new value is used by
                                // filterAndGet on the next sync.
                                if (!properties.getProperty("sync.patches", "emergency").equals(reloadedProps.getProperty("sync.patches", "emergency"))) {
                                    LOGGER.info("Resetting sync patches property.");
                                    properties.setProperty("sync.patches", reloadedProps.getProperty("sync.patches", "emergency"));
                                }
                                // A timer restart also resets the first-run delay to init.delay,
                                // so the next sync comes after that delay rather than the old
                                // period.
                                if (updateTimer) {
                                    updateTimer();
                                } else {
                                    LOGGER.log(Level.INFO, "Skipping Delta Agent TimerTask re-schedule as schedule inputs remain unchanged.");
                                }
                            } else {
                                LOGGER.log(Level.SEVERE, "Error occurred while reloading properties from : {0}", DeltaAgentUtil.propFileLoc);
                            }
                        }
                    }
                    // reset() re-arms the key so further events are delivered; a false result
                    // means the directory can no longer be watched and take() will not return
                    // events for it.
                    LOGGER.log(Level.INFO, "FileWatchService WatchKey reset status : {0}.", fixesWatchKey.reset());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
            }
        }
    }

    /**
     * Constructor to initialize the delta agent instance and start the sync timer.
     */
    public DeltaAgent() {
        // A second construction while running throws DELTA_AGENT_ALREADY_INITIALIZED instead of
        // starting another timer and watcher.
        if (!isRunning()) {
            // Set before any loading, so getInstance and onMessage see a running agent while
            // initialization is still in progress.
            isRunning = true;
            deltaAgent = this;
            LOGGER.info("Going to initialize DeltaAgent.");
            try {
                // Properties are loaded twice, with false here and with true after the pre-start
                // event, so listeners registered from this first copy receive that event before
                // the copy used for validation is read.
                properties = DeltaAgentUtil.loadProperties(false);
                if (properties == null) {
                    LOGGER.log(Level.SEVERE, "Error occurred while reading properties from : {0}", DeltaAgentUtil.propFileLoc);
                    return;
                }
                String listenerClasses = properties.getProperty("patchstatus.listener.class");
                if (!isNullOrEmpty(listenerClasses)) {
                    // Comma-separated class names, each trimmed, loaded through the context class
                    // loader and subscribed to DeltaAgentTopic; e.g. a.B, c.D gives two
                    // subscribers, and a missing class or one that is not a MessageListener fails
                    // initialization.
                    String[] listenerClassList = listenerClasses.trim().split(",");
                    for (String listenerClass : listenerClassList) {
                        MessageListener message = (MessageListener) Thread.currentThread().getContextClassLoader().loadClass(listenerClass.trim()).getDeclaredConstructor().newInstance();
                        Messenger.subscribe("DeltaAgentTopic", message, true, null);
                    }
                }
                //Publish Pre-init event message notification.
                PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT);
                ps.setMessage("Delta-Agent pre initialization event.");
                // Published after the listeners above subscribed, so they receive this pre-start
                // event; any failure is wrapped as INITIALIZATION_ERROR.
                DeltaAgentUtil.publish(ps);
            } catch (Exception e) {
                throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Error occurred during Delta Agent pre initialization event.", e);
            }
            // Null here leaves the agent marked running but with no timer, watcher or
            // collaborators.
            properties = DeltaAgentUtil.loadProperties(true);
            if (properties == null) {
                LOGGER.log(Level.SEVERE, "Error occurred while reading properties from : {0}", DeltaAgentUtil.propFileLoc);
                return;
            }
            // validate() returns false only for a region or UpdateManager version mismatch,
            // leaving the agent without a timer; missing or malformed required properties throw
            // out of the constructor instead.
            if (validate()) {
                init();
                // Asked after init so the provider exists; true leaves the agent marked running
                // with no timer and no watcher.
                if (agentInputProvider.haltAgent()) {
                    LOGGER.log(Level.INFO, "Disabling Delta Agent service as agent input for halt returned true.");
                } else {
                    try {
                        PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT);
                        ps.setMessage("Going to initiate DeltaAgent timer task.");
                        // The event carries a separate Properties object filled from the validated
                        // settings, so changes listeners make to it do not reach the agent's own
                        // configuration.
                        Properties clonedProperties = new Properties();
                        clonedProperties.putAll(properties.getProperties());
                        ps.setProperties(clonedProperties);
                        DeltaAgentUtil.publish(ps);
                    } catch (Exception e) {
                        throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Error occurred during Delta Agent timer task pre initialization event.", e);
                    }
                    // The timer is started before the watcher thread, since the watcher's
                    // updateTimer cancels the current timer and assumes one exists.
                    startTimer();
                    // Daemon thread, so the blocking watch loop does not keep the JVM alive at
                    // shutdown.
                    Thread t = new Thread(new AgentConfWatcher(), "AgentConfWatcher");
                    t.setDaemon(true);
                    t.start();
                }
            } else {
                LOGGER.log(Level.INFO, "Disabling Delta Agent service.");
            }
        } else {
            throw new DeltaAgentException(DeltaAgentException.DELTA_AGENT_ALREADY_INITIALIZED, "DeltaAgent already initialized and running, cannot initialize again.");
        }
    }

    /**
     * Restarts the timer task on changes in schedule inputs
     */
    protected void updateTimer() {
        // A cancelled Timer cannot accept new tasks, so startTimer builds a new Timer; the old
        // task's pending runs are discarded and the new one waits init.delay before its first run.
        LOGGER.log(Level.INFO, "Going to restart the Delta Agent TimerTask with new schedule.");
        timer.cancel();
        startTimer();
    }

    private void startTimer() {
        // Both values are already millisecond strings from validate; e.g. init.delay 2 and
        // periodicity 24 hours give a first run after 120000 ms and later runs 86400000 ms apart,
        // measured from each previous run.
        timer = new Timer("DeltaAgent");
        timer.schedule(new DeltaAgentTimer(), Long.parseLong(properties.getProperty("init.delay")), Long.parseLong(properties.getProperty("schedule.periodicity")));
    }

    /**
     * Fetches one certificate manifest, imports new active certificates with consent for
     * self-signed ones, blacklists the listed ones, checks the keystore still holds certificates
     * and merges this result into aggregatorCertInfoMap. Returns false only when the server offers
     * no active certificates, in which case nothing is imported, blacklisted or merged.
     */
    private boolean syncCertificates(String password, String location, Map<String, String> agentManifestProps, String resourceDomain, ProxyProperties proxyProperties) throws Exception {
        // Runs first so that, under a FIPS provider, the keystore is in a loadable form before its
        // certificates are listed.
        migrateKeystoreInFIPS(keyStoreDir, password);
        List<X509Certificate> certificatesInKeyStore = DuplicateCertificateUtil.getCertificates(keyStoreDir, password);
        // The keystore's current certificates go along with the request; manifest properties are
        // copied into a new LinkedHashMap, and the common sync passes null for them.
        Map<String, List<X509Certificate>> certInfoMap = DefaultCertificateProvider.getCertificates(certificatesInKeyStore, resourceDomain, agentManifestProps != null ? new LinkedHashMap<>(agentManifestProps) : null, location, proxyProperties);
        List<X509Certificate> certificates;
        certificates = certInfoMap.getOrDefault("active", Collections.emptyList());
        if (!certificates.isEmpty()) {
            // When the existence check throws, the certificate is treated as new, so an error
            // leads to an import attempt rather than a silent skip.
            List<X509Certificate> newCertificates = certificates.stream().filter(cert -> {
                try {
                    return !DuplicateCertificateUtil.isCertificateExists(cert, keyStoreDir, password);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return true;
                }
            }).collect(Collectors.toList());

            if (newCertificates.isEmpty()) {
                LOGGER.info("Skipping certificate import as there is no new certificate(s) provided");
            } else {
                LOGGER.log(Level.INFO, "Incoming active certificates from certificate store : {0} ", newCertificates.size());
                for (X509Certificate certificate : newCertificates) {
                    boolean consent = true;
                    // Only self-signed certificates need consent; any other certificate keeps
                    // consent true and is imported straight away.
                    if (DuplicateCertificateUtil.isSelfSigned(certificate)) {
                        PatchStatus ps = new PatchStatus(DeltaAgentStatusCode.SELFSIGNED_CERTIFICATE_IMPORT_CONSENT);
                        ps.setMessage("Warning : The given certificate is self-signed. Kindly acknowledge your consent before proceeding to import");
                        DeltaAgentUtil.publish(ps);
                        consent = agentInputProvider.getConsentForImportCertificate(certificate);
                        String commonName = getCommonName(certificate);
                        // The common-name phrase is left out of the audit text when the subject
                        // has no CN.
                        commonName = (!commonName.trim().isEmpty()) ? " identified by commonName ".concat(commonName) : "";
                        DeltaAgentUtil.audit("End-user consent for importing self-signed certificate " + commonName + " into keystore is ".concat(consent ? "Accepted" : "Rejected"));
                    }
                    if (consent) {
                        importCertificateToKeystore(certificate, keyStoreDir, password);
                    }
                }
            }
            // Checked after imports, so a keystore that is still missing stops the sync with
            // IllegalStateException before blacklisting starts.
            if (!DuplicateCertificateUtil.isKeyStoreExists(keyStoreDir)) {
                throw new IllegalStateException("KeyStore not Found in the KeyStore directory.");
            }
            certificates = certInfoMap.getOrDefault("blacklisted", Collections.emptyList());
            if (!certificates.isEmpty()) {
                LOGGER.log(Level.INFO, "Incoming blacklisted certificates from certificate store : {0} ", certificates.size());
                for (X509Certificate cert : certificates) {
                    // A certificate already blacklisted is only logged, with its alias when the
                    // keystore still holds it.
                    if (!DuplicateCertificateUtil.isBlackListed(cert, keyStoreDir, password)) {
                        DuplicateCertificateUtil.blackListCertificate(cert, keyStoreDir, password);
                        String commonName = getCommonName(cert);
                        commonName = (!commonName.trim().isEmpty()) ? "and commonName ".concat(commonName) : "";
                        DeltaAgentUtil.audit("Certificate identified by " + commonName + " is blacklisted in the keystore");
                    } else {
                        String certificateAlias = DuplicateCertificateUtil.getAlias(cert, keyStoreDir, password);
                        if (certificateAlias != null) {
                            LOGGER.log(Level.INFO, "Certificate identified by alias {0} is already marked as blacklisted in the KeyStore.", certificateAlias);
                        } else {
                            LOGGER.log(Level.INFO, "Certificate provided is not found in the KeyStore.");
                        }
                    }
                }
            } else {
                LOGGER.info("Skipping certificate blacklisting as there is no certificate provided.");
            }
            // After importing and blacklisting, the keystore must hold at least one certificate,
            // otherwise error 10001 ends the sync.
            if (DuplicateCertificateUtil.getCertificates(keyStoreDir, password).isEmpty()) {
                throw new DeltaAgentException(10001, "Valid certificate is not available in KeyStore for applying ppm.");
            }
            // Results from the common and the product certificate syncs are merged, the lists of
            // one status joined. The merged map is what decides which keystore entries are removed.
            certInfoMap.forEach((status, certs) -> aggregatorCertInfoMap.computeIfAbsent(status, key -> new ArrayList<>()).addAll(certs));
            return true;
        } else {
            LOGGER.info("Skipping certificate import as there is no certificate(s) provided");
            // Returning false lets the caller fail the sync only when both the common and the
            // product manifests offered no active certificate.
            return false;
        }
    }

    /**
     * Deletes each keystore certificate that appears in none of the active, blacklisted or expired
     * lists gathered from both syncs; a missing keystore file does nothing, and any exception is
     * logged so the sync continues.
     */
    private void removeCertificates(String keyStoreDir, String keyStorePass, Map<String,
            List<X509Certificate>> certInfoMap) {
        try {
            Path keystore = Paths.get(keyStoreDir, DeltaAgentUtil.getKeyStoreBasedOnDomain());
            if (Files.exists(keystore)) {
                List<X509Certificate> activeCertificates = certInfoMap.getOrDefault("active", Collections.emptyList());
                List<X509Certificate> blackListedCertificates = certInfoMap.getOrDefault("blacklisted", Collections.emptyList());
                List<X509Certificate> expiredCertificates = certInfoMap.getOrDefault("expired", Collections.emptyList());

                // This in-memory copy is used only to list aliases; each deletion reloads and
                // rewrites the file in removeCertificate, so the enumeration reflects the keystore
                // as it was before any removal.
                KeyStore keystoreInstance = KeyStore.getInstance(DuplicateCertificateUtil.KEYSTORE_TYPE);
                File keystoreFile = keystore.toFile();
                try (FileInputStream kis = new FileInputStream(keystoreFile)) {
                    keystoreInstance.load(kis, keyStorePass.toCharArray());
                }
                Enumeration<String> aliases = keystoreInstance.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate keyStoreCertificate = (X509Certificate) keystoreInstance.getCertificate(alias);
                    // Matching uses X509Certificate.equals, which compares encoded bytes, so a
                    // certificate kept under a different alias still counts as present on the
                    // server.
                    if (keyStoreCertificate != null && activeCertificates.stream().noneMatch(keyStoreCertificate::equals) && blackListedCertificates.stream().noneMatch(keyStoreCertificate::equals) && expiredCertificates.stream().noneMatch(keyStoreCertificate::equals)) {
                        String commonName = getCommonName(keyStoreCertificate);
                        commonName = (!commonName.trim().isEmpty()) ? "and commonName ".concat(commonName) : "";
                        // A false result means no certificate entry matched, which is logged but
                        // does not stop the remaining aliases.
                        if (removeCertificate(keyStoreCertificate, keyStoreDir, keyStorePass)) {
                            LOGGER.log(Level.INFO, "Certificate which is identified by alias {0} and {1} is removed from keystore as it doesn't exists in server.", new Object[]{alias, commonName});
                            DeltaAgentUtil.audit("Certificate which is identified by alias " + alias + "and " + commonName + " is removed from keystore as it doesn't exists in server.");
                        } else {
                            LOGGER.log(Level.INFO, "Certificate which is identified by alias {0} and {1} is not successfully removed from keystore as it doesn't exists in server.", new Object[]{alias, commonName});
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
        }

    }

    /**
     * Reloads the keystore, deletes the first trusted-certificate entry equal to the given
     * certificate and stores the file again; only certificate entries are checked, so key entries
     * are not deleted. Returns false when nothing matched, and any failure is logged with the file
     * name and rethrown.
     */
    @SuppressWarnings("unchecked")
    private boolean removeCertificate(X509Certificate certificate, String keyStoreDir, String keyStorePass) throws Exception {
        String keystoreFileName = DeltaAgentUtil.getKeyStoreBasedOnDomain();
        boolean certificateRemoved = false;
        KeyStore keystore = KeyStore.getInstance(DuplicateCertificateUtil.KEYSTORE_TYPE);
        File keystoreFile = new File(keyStoreDir + File.separator + keystoreFileName);
        try (FileInputStream fis = new FileInputStream(keystoreFile)) {
            keystore.load(fis, keyStorePass.toCharArray());
            Enumeration aliases = keystore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();

                if (keystore.isCertificateEntry(alias)) {
                    X509Certificate certFromKeystore = (X509Certificate) keystore.getCertificate(alias);

                    if (certFromKeystore.equals(certificate)) {
                        keystore.deleteEntry(alias);
                        LOGGER.log(Level.INFO, "removed a certificate {0} from the keystore", alias);
                        certificateRemoved = true;
                        try (OutputStream outputStream = Files.newOutputStream(keystoreFile.toPath())) {
                            keystore.store(outputStream, keyStorePass.toCharArray());
                        }
                        // The loop stops after the first match and its write, so at most one entry
                        // is removed per call even when the same certificate sits under several
                        // aliases.
                        break;
                    }
                }
            }
            return certificateRemoved;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Could not remove a certificate from the keystore : {0}", keystoreFileName);
            throw exception;
        }
    }

    /**
     * Builds a label from the subject: the text from CN= up to the next comma plus the serial
     * number, e.g. CN=Foo, O=Bar with serial 42 gives CN=Foo and Serial Number :: 42.
     */
    private String getCommonName(X509Certificate cert) {
        String principal = cert.getSubjectDN().getName();
        int startIndex = principal.indexOf("CN=");
        if (startIndex == -1) {
            // No CN in the subject gives an empty string, which callers test with trim().isEmpty()
            // to leave the phrase out.
            return "";
        }
        String principalString = principal.substring(startIndex);
        int endIndex = principalString.indexOf(",");
        if (endIndex == -1) {
            return principalString;
        }
        // When CN is the last part of the subject the branch above returns it without the serial
        // number, so only this path appends it.
        return principalString.substring(0, endIndex).concat(" and Serial Number :: ").concat(String.valueOf(cert.getSerialNumber()));
    }

    /**
     * Imports first and then looks up the alias the utility assigned, so the audit line names the
     * entry actually created.
     */
    private void importCertificateToKeystore(X509Certificate cert, String certDir, String password) throws Exception {
        DuplicateCertificateUtil.importCertificate(cert, certDir, password);
        String alias = DuplicateCertificateUtil.getAlias(cert, certDir, password);
        String commonName = getCommonName(cert);
        commonName = (!commonName.trim().isEmpty()) ? "and commonName ".concat(commonName) : "";
        DeltaAgentUtil.audit("Certificate identified by alias : " + alias + " " + commonName + " is imported to KeyStore");
    }

    /**
     * Whitespace-only text counts as empty, so a property set to spaces is treated as not
     * specified.
     */
    private static boolean isNullOrEmpty(String s) {
        return (s == null) || s.trim().isEmpty();
    }

    /**
     * When the JVM's default SecureRandom comes from the BCFIPS provider and the existing keystore
     * cannot be loaded, asks DuplicateCertificateUtil to migrate it. A missing keystore file does
     * nothing, and a provider other than BCFIPS marks the check done at once.
     */
    private void migrateKeystoreInFIPS(String keyStoreDir, String password) {
        // The provider of a default SecureRandom is used to detect whether the JVM runs with the
        // FIPS provider.
        Provider provider = new SecureRandom().getProvider();
        if (provider != null && !keyStoreMigratedInFIPS) {
            boolean isFIPS = provider.getName().equals("BCFIPS");
            if (isFIPS) {
                Path keystorePath = Paths.get(keyStoreDir, DeltaAgentUtil.getKeyStoreBasedOnDomain());
                if (Files.exists(keystorePath)) {
                    try {
                        KeyStore keystoreInstance = KeyStore.getInstance(DuplicateCertificateUtil.KEYSTORE_TYPE);
                        File keystoreFile = keystorePath.toFile();
                        try (FileInputStream kis = new FileInputStream(keystoreFile)) {
                            keystoreInstance.load(kis, password.toCharArray());
                        }
                    } catch (IllegalArgumentException | IOException e) {
                        // The keystore cannot be loaded in FIPS mode, so migrate it
                        try {
                            DuplicateCertificateUtil.migrateKeyStoreInFIPS();
                            keyStoreMigratedInFIPS = true;
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, "Some Exception occurred while migrating keystore.", exception);
                        }
                    } catch (Exception e) {
                        // Load failures other than IOException or IllegalArgumentException are
                        // only logged, and no migration is attempted.
                        LOGGER.log(Level.SEVERE, "Some Exception occurred", e);
                    }
                }
            } else {
                // Outside FIPS mode no migration can be needed, so the flag stops later calls from
                // repeating the check.
                keyStoreMigratedInFIPS = true;
            }
        }
    }

    /**
     * Compares this agent's fixed region with UpdateManager's, case ignored; an UpdateManager
     * without getRegion raises NoSuchMethodError, which is treated as a mismatch so the agent
     * stays disabled.
     */
    private boolean validateRegion() {
        try {
            if (getRegion().equalsIgnoreCase(UpdateManager.getRegion())) {
                return true;
            } else {
                LOGGER.log(Level.SEVERE, "The Delta Agent region :: {0} does not match the UpdateManager region :: {1}, hence Delta Agent service will be stopped. Hint: Delta Agent and UpdateManager should be generated from same region.", new Object[]{getRegion(), UpdateManager.getRegion()});
                return false;
            }
        } catch (NoSuchMethodError e) {
            LOGGER.log(Level.SEVERE, "UpdateManager region cannot be detected, so Delta agent validation cannot be processed; hence, stopping the service.");
            return false;
        }
    }

    /**
     * Checks region and UpdateManager version, requires the provider, installer and hotswap
     * properties (throwing IllegalArgumentException when absent or invalid), then clamps and
     * rewrites the numeric settings in the shared properties. Returns false only for the region or
     * version checks; a non-numeric number throws NumberFormatException.
     */
    private boolean validate() {
        if (!validateRegion()) {
            return false;
        }
        int version = getUpdateManagerVersion();
        int delayLimit;
        // Also covers the -1 that getUpdateManagerVersion returns when the version cannot be read.
        if (version < 2046) {
            LOGGER.log(Level.WARNING, "Delta Agent work only with Update Manager version 2046 and above. ");
            return false;
        }
        // Required because init loads this class unconditionally; the validator class is optional
        // and not checked here.
        if (isNullOrEmpty(properties.getProperty("input.provider.class"))) {
            throw new IllegalArgumentException("input.provider.class property must be specified in delta_agent.properties");
        }
        if (isNullOrEmpty(properties.getProperty("patchinstaller.class"))) {
            throw new IllegalArgumentException("patchinstaller.class property must be specified in delta_agent.properties");
        }
        String hotswapProperty = properties.getProperty("skip.pending.hotswap");
        if (isNullOrEmpty(hotswapProperty)) {
            // Must be exactly true or false, case ignored; any other text such as yes is rejected
            // rather than defaulted.
            throw new IllegalArgumentException("skip.pending.hotswap property must be specified in delta_agent.properties");
        } else if (!hotswapProperty.equalsIgnoreCase("true") && !hotswapProperty.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("The value for skip.pending.hotswap property should be either true or false");
        }
        // Throws for a missing or unknown time unit before the remaining settings are touched.
        validateScheduleInputs(properties);

        String delay = properties.getProperty("init.delay");
        // A missing value defaults to 2 minutes; note that negative and too-large values take the
        // same default below.
        if (isNullOrEmpty(delay)) {
            LOGGER.log(Level.INFO, "Delta Agent Timer task initial execution delay value not defined, taking 2 minutes as default value.");
            delayLimit = 2;
        } else {
            //Selected in minutes, currently supported limit 0 to 5
            delayLimit = Integer.parseInt(delay);
            if (delayLimit < 0 || delayLimit > 5) {
                delayLimit = 2;
                LOGGER.log(Level.INFO, "Delta Agent Timer task initial schedule execution delay should be specified between 0 and 5 minutes inclusively, taking 2 minutes as default value");
            }
        }
        // Stored back as milliseconds for startTimer, e.g. 3 becomes 180000, while -1 or 7 fall
        // back to 2 and give 120000.
        properties.setProperty("init.delay", String.valueOf(TimeUnit.MINUTES.toMillis(delayLimit)));

        // To validate download retry count with default value of 2 and max value be 5
        String patchRetry = properties.getProperty("patch.retry.download.count");
        int patchRetryDownloadCount;
        if (isNullOrEmpty(patchRetry)) {
            LOGGER.log(Level.INFO, "Patch retry download count value not defined, taking 2 as default value");
            patchRetryDownloadCount = 2;
        } else {
            //Selected within the range of 1 to 5, currently supported limit 1 to 5
            patchRetryDownloadCount = Integer.parseInt(patchRetry);
            // Example: 0 or 9 both become 2, while 4 is kept as is.
            if (patchRetryDownloadCount <= 0 || patchRetryDownloadCount > 5) {
                LOGGER.log(Level.INFO, "Patch retry download count should be specified between 1 and 5 inclusively, taking 2 as default value");
                patchRetryDownloadCount = 2;
            }
        }
        // Written back even when unchanged, so the Integer.parseInt calls in the sync read a valid
        // count every time.
        properties.setProperty("patch.retry.download.count", String.valueOf(patchRetryDownloadCount));

        // To validate validate retry count with default value of 2 and max value be 5
        String patchRetryValidity = properties.getProperty("patch.retry.validate.count");
        int patchRetryValidityCount;
        // Same rule as the download count: missing, zero, negative or above 5 becomes 2.
        if (isNullOrEmpty(patchRetryValidity)) {
            LOGGER.log(Level.INFO, "Patch retry validate count value not defined, taking 2 as default value");
            patchRetryValidityCount = 2;
        } else {
            //Selected within the range of 1 to 5, currently supported limit 1 to 5
            patchRetryValidityCount = Integer.parseInt(patchRetryValidity);
            if (patchRetryValidityCount <= 0 || patchRetryValidityCount > 5) {
                LOGGER.log(Level.INFO, "Patch retry validate count should be specified between 1 and 5 inclusively, taking 2 as default value");
                patchRetryValidityCount = 2;
            }
        }
        // Read per patch in syncCertificatesAndPatches as the number of checksum attempts allowed.
        properties.setProperty("patch.retry.validate.count", String.valueOf(patchRetryValidityCount));
        return true;
    }

    /**
     * Requires schedule.timeunit to be minutes or hours, compared case-sensitively after trimming,
     * then rewrites schedule.periodicity into milliseconds and reminder.periodicity into clamped
     * minutes in the given properties. Used at startup and on each reload so both copies hold the
     * same normalized form before they are compared.
     */
    private void validateScheduleInputs(OrderedProperties properties) {
        // Note the unit itself is stored back untrimmed; only the comparisons trim it.
        String scheduleTimeUnit = properties.getProperty("schedule.timeunit");
        if (isNullOrEmpty(scheduleTimeUnit)) {
            throw new IllegalArgumentException("schedule.timeunit property must be specified in delta_agent.properties");
        } else if (!scheduleTimeUnit.trim().equals("minutes") && !scheduleTimeUnit.trim().equals("hours")) {
            throw new IllegalArgumentException("The value for property schedule.timeunit should be either minutes/hours");
        }

        // Example: hours with 6 gives 21600000; minutes with 2000 is clamped to 1440 and gives
        // 86400000.
        String schedulePeriod = properties.getProperty("schedule.periodicity");
        //Base task scheduling time
        long successiveTaskExecutionTime = 0;
        // A missing period means 24 hours whichever unit was chosen.
        if (isNullOrEmpty(schedulePeriod)) {
            LOGGER.log(Level.INFO, "Schedule periodicity value not defined, taking 24 hours as default value");
            successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(24);
        } else {
            //Currently supported limit 1 to 1440 minutes or 1 to 24 hours
            long schedulePeriodicity = Long.parseLong(schedulePeriod);
            // Exactly one of these two branches runs, since the unit was already checked to be
            // minutes or hours.
            if (scheduleTimeUnit.trim().equals("minutes")) {
                if (schedulePeriodicity <= 0 || schedulePeriodicity > 1440) {
                    schedulePeriodicity = 1440;
                    LOGGER.log(Level.INFO, "Schedule periodicity should be defined between 1 and 1440 minutes inclusively, taking 1440 minutes as default value");
                }
                successiveTaskExecutionTime = TimeUnit.MINUTES.toMillis(schedulePeriodicity);
            }
            if (scheduleTimeUnit.trim().equals("hours")) {
                if (schedulePeriodicity <= 0 || schedulePeriodicity > 24) {
                    schedulePeriodicity = 24;
                    LOGGER.log(Level.INFO, "Schedule periodicity should be defined between 1 and 24 hour inclusively, taking 24 hour as default value");
                }
                successiveTaskExecutionTime = TimeUnit.HOURS.toMillis(schedulePeriodicity);
            }
        }
        // From here on the value is a millisecond string; startTimer parses it directly and the
        // watcher compares it with the reloaded copy.
        properties.setProperty("schedule.periodicity", String.valueOf(successiveTaskExecutionTime));

        //Reminder task related configurations
        String reminderTask = properties.getProperty("reminder.periodicity");
        long reminderTaskPeriodicity;
        // Missing, zero, negative or above 60 all become 60 minutes.
        if (isNullOrEmpty(reminderTask)) {
            LOGGER.log(Level.INFO, "Reminder periodicity value is not specified, taking 60 minutes as default value.");
            reminderTaskPeriodicity = 60;
        } else {
            //Currently supported limit 1 to 60 minutes
            reminderTaskPeriodicity = Long.parseLong(reminderTask);
            if (reminderTaskPeriodicity <= 0 || reminderTaskPeriodicity > 60) {
                LOGGER.log(Level.INFO, "Reminder periodicity value should be specified between 1 and 60 inclusively, taking 60 minutes as default value.");
                reminderTaskPeriodicity = 60;
            }
        }
        // Left in minutes here; schedule() converts it to milliseconds when comparing with and
        // configuring the TaskScheduler.
        properties.setProperty("reminder.periodicity", String.valueOf(reminderTaskPeriodicity));
    }

    /**
     * Reads the UpdateManager-Version attribute from the manifest of the jar that UpdateManager
     * was loaded from; returns -1 when the code source, attribute or jar cannot be read, and a
     * non-numeric attribute throws NumberFormatException.
     */
    private int getUpdateManagerVersion() {
        URL umJar = UpdateManager.class.getProtectionDomain().getCodeSource().getLocation();
        URI umJarURI = null;
        if (umJar != null) {
            try {
                umJarURI = umJar.toURI();
            } catch (URISyntaxException e) {
                // A code source location that is not a valid URI aborts with an unchecked
                // exception rather than returning -1.
                throw new RuntimeException(e);
            }
            if (umJarURI != null) {
                // Opened by the URI's path, so a code source that is a directory rather than a jar
                // ends in IOException and -1.
                try (JarFile jarFile = new JarFile(umJarURI.getPath())) {
                    String version = jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");
                    if (version == null) {
                        return -1;
                    }
                    return Integer.parseInt(version);
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return -1;
                }
            }
        }
        return -1;
    }

    /* Initializing Validator instances */
    private void init() {
        // Each collaborator below is created by its no-argument constructor through the context
        // class loader, and any failure is wrapped as INITIALIZATION_ERROR.
        keyStoreDir = new File(DeltaAgentUtil.server_home + File.separator + "conf").getAbsolutePath();
        try {
            // component is static and drives all version comparisons later, including the
            // highest-version search, range filtering and the shortest path.
            component = VersioningService.getInstance().getComponent(DeltaAgentUtil.getProductName());
            // validate has already ensured this is true or false, so the property cannot be null
            // here.
            skipPendingHotswapCheck = properties.getProperty("skip.pending.hotswap").equalsIgnoreCase("true");
            String userInputProviderClass = properties.getProperty("input.provider.class");
            // A class that is not an AgentInputProvider fails with ClassCastException, which the
            // catch wraps.
            agentInputProvider = (AgentInputProvider) Thread.currentThread().getContextClassLoader().loadClass(userInputProviderClass).getDeclaredConstructor().newInstance();
            String patchInfoValidatorClass = properties.getProperty("patchinfo.validator.class");
            if (!isNullOrEmpty(patchInfoValidatorClass)) {
                // Only created when configured; otherwise the field stays null and the sync skips
                // this extra validation.
                patchInfoValidator = (PatchInfoValidator) Thread.currentThread().getContextClassLoader().loadClass(patchInfoValidatorClass).getDeclaredConstructor().newInstance();
            }
            String patchInstallerTaskClass = properties.getProperty("patchinstaller.class");
            Object clazz = Thread.currentThread().getContextClassLoader().loadClass(patchInstallerTaskClass).getDeclaredConstructor().newInstance();
            // Checked with instanceof to give a specific message; the IllegalArgumentException is
            // still wrapped by the catch below.
            if (clazz instanceof PatchInstallerTask) {
                patchInstallerTask = (PatchInstallerTask) clazz;
            } else {
                throw new IllegalArgumentException("The className value specified for the property patchinstaller.class must be an instance of com.zoho.delta.agent.PatchInstallerTask");
            }
            // Defaults to DefaultProxyProvider when the property is absent; a blank value leaves
            // proxyProvider unset.
            String proxyClass = properties.getProperty("proxyprovider.class", "com.zoho.delta.agent.DefaultProxyProvider");
            if (!isNullOrEmpty(proxyClass)) {
                clazz = Thread.currentThread().getContextClassLoader().loadClass(proxyClass).getDeclaredConstructor().newInstance();
                if (clazz instanceof ProxyProvider) {
                    proxyProvider = (ProxyProvider) clazz;
                } else {
                    throw new IllegalArgumentException("The className value specified for the property proxyprovider.class must be an instance of com.zoho.delta.agent.ProxyProvider");
                }
            }
        } catch (Exception e) {
            throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Publishes NO_PATCH_ROUTE_TO_LATEST for an empty route or SHORTEST_PATH for a non-empty one
     * and returns whether a route exists; called after the first path search and again whenever
     * consent refusals removed patches.
     */
    private boolean isValidPathExist(List<PatchInfo> patchInfoList, String baseVersion, String latestVersion) {
        if (patchInfoList.isEmpty()) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.NO_PATCH_ROUTE_TO_LATEST);
            patchStatus.setPatchInfoList(patchInfoList);
            patchStatus.setMessage("No shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion));
            DeltaAgentUtil.publish(patchStatus);
            return false;
        } else {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.SHORTEST_PATH);
            patchStatus.setPatchInfoList(patchInfoList);
            patchStatus.setMessage("Shortest path from base version ".concat(baseVersion).concat(" to reach to latest version ").concat(latestVersion).concat(" is available"));
            DeltaAgentUtil.publish(patchStatus);
            return true;
        }
    }

    /**
     * One timer pass: syncs, then hotswaps and schedules only when the sync fully succeeded;
     * otherwise it schedules again when patches are known but no apply time is set. Any exception
     * deletes the whole patches directory, and the permit and success flag are reset in finally.
     */
    void autoSync() {
        try {
            // Only one sync runs at a time
            SEMAPHORE.acquireUninterruptibly();
            // Early returns inside the sync, such as up-to-date or pending installation, are not
            // errors; they simply leave the success flag false.
            syncCertificatesAndPatches();
            // True only for a scheduled sync that reached its end, since on-demand syncs set the
            // flag to false.
            if (isAutoSyncSuccessForSchedule) {
                applyHotSwap();
                schedule();
            } else {
                // getInstance may return null when no scheduler has been created yet.
                TaskScheduler scheduler = TaskScheduler.getInstance();
                // Covers passes that returned early after an earlier pass filled patchList but
                // left no scheduler or no apply time, for example when the provider returned a
                // null schedule time.
                if (!patchList.isEmpty() && (scheduler == null || scheduler.getCurrentPatchApplyTime() == null)) {
                    LOGGER.log(Level.INFO, "Calling schedule again as schedule date is null.");
                    schedule();
                }
            }
            // Set after the first pass that completed without an exception; applyHotSwap and
            // isHotSwapStatusChanged behave differently before this.
            if (!firstAutoSyncSuccess) {
                firstAutoSyncSuccess = true;
            }
        } catch (Exception e) {
            // Removing server_home/patches drops partial downloads, patches.props and the pause
            // file alike, so a failed pass starts from scratch next time.
            DeltaAgentUtil.delete(new File(DeltaAgentUtil.server_home + File.separator + "patches"));
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Released in finally, so a failed sync does not block later passes or the config
            // watcher.
            SEMAPHORE.release();
            //Resetting is required for next schedule task.
            isAutoSyncSuccessForSchedule = false;
        }
    }

    @SuppressWarnings("unchecked")
    void syncCertificatesAndPatches() throws Exception {
        // Runs one full sync: checks the resource site, syncs certificates, fetches and filters
        // patch info, returns early when up to date or when downloads are still pending, then
        // finds a shortest upgrade path, downloads and checksums each ppm, asks consent for
        // self-signed and EULA patches, verifies signatures and stores the route in patchList.
        // Each early return leaves the success flag false; failures throw DeltaAgentException.
        Map<String, String> agentManifestProperties = DeltaAgentUtil.getAgentManifestProperties(properties);

        String instanceConfigPath = DeltaAgentUtil.server_home + File.separator + "conf" + File.separator + "um_instance.config";
        InstanceConfig instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
        // The keystore password comes from the UpdateManager instance config in
        // conf/um_instance.config and is used for every keystore access below.
        String keyStorePassword = instanceConfig.getKeyStorePassword();

        String productName = DeltaAgentUtil.getProductName();
        String resourceUrl = DeltaAgentUtil.getResourceUrl();
        ProxyProperties proxy = DeltaAgentUtil.getProxy(proxyProvider);
        // When this file exists the patches are held back: the pending checks are skipped and the
        // route is parked in tempPatchInfo instead of downloaded.
        Path pausePatching = Paths.get(DeltaAgentUtil.server_home, "patches", "pause_agent_patching");
        // Reachability is probed with product.manifest; an unreachable site publishes
        // RESOURCE_NOT_REACHABLE and returns without an exception, so autoSync does not delete the
        // patches folder.
        if (!ResourceUtil.isURLAccessible(resourceUrl + "/" + "product.manifest", proxy)) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
            patchStatus.setMessage("Resource site is not reachable at a moment.");
            DeltaAgentUtil.publish(patchStatus);
            return;
        }
        String defaultCertPath;
        String location = ResourceUtil.getProductLocation(resourceUrl, productName, proxy);
        // On-demand syncs refresh certificates in any case; scheduled syncs follow
        // sync.certificates, default true.
        if (onDemandSync || Boolean.parseBoolean(properties.getProperty("sync.certificates", "true"))) {
            defaultCertPath = "certificate.manifest";
            // Cleared first so removeCertificates sees only the lists returned by this sync.
            aggregatorCertInfoMap.clear();
            LOGGER.log(Level.INFO, "Common certificate sync started...");
            boolean commonCertSync = syncCertificates(keyStorePassword, defaultCertPath, null, resourceUrl, proxy);
            LOGGER.log(Level.INFO, "Common certificate sync completed...");
            LOGGER.log(Level.INFO, "Product specific certificates sync process started...");
            // The product certificate manifest is named from the product location, e.g.
            // abc.manifest becomes abc-certificate.manifest; a location without that suffix, or
            // null, is passed unchanged.
            boolean productCertSync = syncCertificates(keyStorePassword, (location != null && location.endsWith(".manifest")) ? location.replace(".manifest", "-certificate.manifest") : location, agentManifestProperties, resourceUrl, proxy);
            LOGGER.log(Level.INFO, "Product specific certificates sync process completed...");
            // At least one of the two manifests must offer active certificates, otherwise error
            // 10011 ends the sync.
            if (!commonCertSync && !productCertSync) {
                throw new DeltaAgentException(10011, "No certificates are available for verifying PatchIntegrity Verification.");
            }
            // Runs only after both syncs so a certificate listed by either one is kept in the
            // keystore.
            removeCertificates(keyStoreDir, keyStorePassword, aggregatorCertInfoMap);
        } else {
            LOGGER.log(Level.INFO, "Sync certificates is turned off. So skipping the sync for certificates.");
        }
        List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, new LinkedHashMap<>(agentManifestProperties), location, productName, proxy);
        // Keeps the unfiltered server list for the reliability check, which runs on all patches
        // and not just the filtered ones.
        List<PatchInfo> serverPatchInfoList = patchInfoList;
        // The first sync records the base version; later syncs keep that value, so a hotswap that
        // raises component.version() does not move the filtering start point.
        if (oldBaseVersion != null && oldBaseVersion.trim().isEmpty()) {
            oldBaseVersion = component.version();
        }
        if (!properties.getProperty("sync.patches", "emergency").equals("none") || !onDemandSync) {
            // Skipped only for an on-demand sync with sync.patches set to none. The chosen start
            // is the stored base when the running version has moved, e.g. stored 1000 and current
            // 1100 filter from 1000, and otherwise the current version, which then equals it.
            patchInfoList = filterAndGet(!oldBaseVersion.equals(component.version()) ? oldBaseVersion : component.version(), patchInfoList);
        }
        LOGGER.log(Level.INFO, "Incoming patch information from patch Server : {0}.", patchInfoList);
        // Validation runs when patches remain or when sync.patches is not none.
        if (!patchInfoList.isEmpty() || !properties.getProperty("sync.patches", "emergency").equals("none")) {
            PatchUpdaterUtil.validatePatchReliability(serverPatchInfoList);
            DeltaAgentUtil.validatePatches(patchInfoList);
            if (patchInfoValidator != null) {
                // The configured validator may narrow the list further; its result replaces the
                // list for everything below.
                patchInfoList = patchInfoValidator.getValidPatches(patchInfoList);
            }
        }
        String baseVersion = component.version();
        // Highest target version by the component's comparator; with no patches the base version
        // itself is used, which leads straight to UP_TO_DATE.
        Optional<String> version = patchInfoList.stream().map(PatchInfo::getPatchVersion).max(component);
        String latestVersion = version.orElse(baseVersion);
        if (baseVersion.equals(latestVersion)) {
            patchStatus = new PatchStatus(DeltaAgentStatusCode.UP_TO_DATE);
            patchStatus.setMessage("No Upgrades available at a moment, Product is in latest version only");
            DeltaAgentUtil.publish(patchStatus);
            return;
        }
        // Validated again because the custom validator may have returned a different list.
        DeltaAgentUtil.validatePatches(patchInfoList);
        List<PatchInfo> metaPatchInfoList = new ArrayList<>(1);
        // The pending checks that follow run only when patches.props has content, the sync is
        // scheduled and patching is not paused.
        File patchesFile = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
        // Skipping full comparison with patches.props if sync is triggered from onDemand Sync
        if (patchesFile.exists() && patchesFile.length() > 0 && !onDemandSync && !Files.exists(pausePatching)) {
            File[] patchFiles = new File(patchesFile.getParent()).listFiles();
            // metaPatchInfoList keeps what an earlier sync stored, including consent flags used
            // later to avoid asking twice.
            metaPatchInfoList = DeltaAgentUtil.readPatchMetaInfo(patchesFile);
            if (patchFiles != null) {
                //Directory exists
                List<String> ppmFilesList = Arrays.stream(patchFiles).map(File::getName).filter(fileName -> fileName.endsWith(".ppm")).collect(Collectors.toList());
                // With no ppm files on disk nothing is pending, so the sync goes on to a full
                // route search.
                if (!ppmFilesList.isEmpty()) {
                    //Patches sync folder has got few ppm files
                    List<String> alreadyAppliedPatches = ppmFilesList.stream().map(fileName -> Paths.get(patchesFile.getParentFile().toString(), fileName)).filter(UpdateManager::isPatchAppliedSuccessfully).map(path -> path.getFileName().toString()).collect(Collectors.toList());
                    // An applied ppm is deleted from disk, removed from patches.props and from the
                    // ppm list, so it no longer counts as pending below.
                    if (!alreadyAppliedPatches.isEmpty()) {
                        //Some of the patches are found in applied state
                        List<PatchInfo> updatedMetaPatchInfoList = new ArrayList<>(1);
                        metaPatchInfoList.stream().filter(patchInfo -> !alreadyAppliedPatches.contains(patchInfo.getFileName())).forEachOrdered(updatedMetaPatchInfoList::add);
                        alreadyAppliedPatches.forEach(fileName -> DeltaAgentUtil.delete(new File(patchesFile.getParentFile().toString() + File.separator + fileName)));
                        DeltaAgentUtil.storePatchMetaInfo(patchesFile, updatedMetaPatchInfoList);
                        metaPatchInfoList = updatedMetaPatchInfoList;
                        ppmFilesList.removeAll(alreadyAppliedPatches);
                    }
                    // check for pending hotswap patch installation before trying for new ones
                    if (!skipPendingHotswapCheck && metaPatchInfoList.stream().anyMatch(patch -> patch.getHotSwapStatus() != null && patch.getHotSwapStatus() == HotSwapStatus.COMPLETED && ppmFilesList.contains(patch.getFileName()))) {
                        // A stored patch marked COMPLETED whose ppm is still in the folder is a
                        // hotswapped patch awaiting restart; it blocks new upgrades unless
                        // skip.pending.hotswap is true.
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_HOTSWAP_PATCH_INSTALLATION);
                        patchStatus.setMessage("Please restart to apply hotSwapped ppm before looking for new upgrades");
                        patchStatus.setPatchInfoList(metaPatchInfoList);
                        DeltaAgentUtil.publish(patchStatus);
                        return;
                    } else if (!patchInfoList.isEmpty() && !metaPatchInfoList.isEmpty() && new HashSet<>(metaPatchInfoList).containsAll(patchInfoList)) {
                        // Reached when every incoming patch already appears in patches.props by
                        // PatchInfo equality, so nothing new needs downloading.
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PENDING_PATCH_INSTALLATION);
                        patchStatus.setMessage("New Upgrades are already downloaded and ready to install");
                        patchStatus.setPatchInfoList(metaPatchInfoList);
                        DeltaAgentUtil.publish(patchStatus);
                        return;
                    }
                }
            }
        }
        // Example: a range patch from 900 to 1200 filtered at current 1000 has temporary base
        // 1000; the first swap makes its base 1000 for the path search and the second swap
        // restores 900.
        ShortestPath sp = new ShortestPath(swapBaseVersions(patchInfoList), baseVersion, latestVersion, component);
        patchInfoList = swapBaseVersions(sp.getShortestPath());
        // No route publishes NO_PATCH_ROUTE_TO_LATEST and ends the sync without an exception.
        if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
            return;
        }
        // While paused, the route is parked in tempPatchInfo and the list emptied, so the
        // download, checksum, consent and integrity loops below all see nothing; schedule restores
        // it.
        if (Files.exists(pausePatching) && !onDemandSync) {
            LOGGER.info("As the patches were already downloaded, will call the schedule for patches");
            tempPatchInfo.addAll(patchInfoList);
            patchInfoList.clear();
        }
        // Validated earlier to a value from 1 to 5.
        int patchRetryDownloadCount = Integer.parseInt(properties.getProperty("patch.retry.download.count"));
        try {
            // Any download failure after the utility's own retries becomes
            // PATCH_DOWNLOAD_RETRY_COUNT_EXCEED.
            DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), patchInfoList, patchRetryDownloadCount, proxyProvider);
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_DOWNLOADED);
            patchStatus.setMessage("Patch(s) are downloaded and ready to install");
            patchStatus.setPatchInfoList(patchInfoList);
            DeltaAgentUtil.publish(patchStatus);
        } catch (Exception io) {
            throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", io);
        }
        int patchRetryValidateCount = Integer.parseInt(properties.getProperty("patch.retry.validate.count"));
        // Each file gets patch.retry.validate.count checksum attempts; a mismatch deletes and
        // re-downloads it and uses one attempt. With count 2, two mismatches in a row bring the
        // counter to 0 and raise CHECKSUM_VALIDATION_FAILED.
        for (PatchInfo patch : patchInfoList) {
            int retryValidateCount = patchRetryValidateCount;
            String patchLocation = patchesFile.getParent() + File.separator + patch.getFileName();
            final File file = new File(patchLocation);
            while (retryValidateCount > 0) {
                String fileCheckSum;
                try {
                    fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
                } catch (IOException ioe) {
                    //Checking the checksum failed due to IOException and here we are just throwing the exception with appropriate error code
                    throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, ioe.getMessage());
                }
                // The expected SHA-512 value comes from the server's patch info.
                if (!fileCheckSum.equals(patch.getCheckSum())) {
                    LOGGER.log(Level.INFO, "Deleting a patch file {0}", file);
                    DeltaAgentUtil.delete(file);
                    try {
                        DeltaAgentUtil.downloadPatches(patchesFile.getParentFile().toPath(), Collections.singletonList(patch), patchRetryDownloadCount, proxyProvider);
                        // The counter drops only after a successful re-download; a failed
                        // re-download throws straight away.
                        --retryValidateCount;
                    } catch (Exception io) {
                        throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", io);
                    }
                } else {
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.CHECKSUM_VALIDATED);
                    patchStatus.setMessage("Checksum verified for the patch : " + file.getCanonicalPath());
                    patchStatus.setPatchLocation(file.getCanonicalPath());
                    patchStatus.setPatchInfoList(Collections.singletonList(patch));
                    DeltaAgentUtil.publish(patchStatus);
                    break;
                }
            }
            // Zero means the loop ran out of attempts without a match; a match leaves the counter
            // above zero through the break.
            if (retryValidateCount == 0) {
                throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, "Checksum validation failed for the patch :" + file.getCanonicalPath());
            }
        }
        List<PatchInfo> patchesToBeDeleted = new ArrayList<>();
        // Patches whose self-signed consent was recorded by an earlier sync in patches.props are
        // not asked again.
        List<String> selfSignedPatches = metaPatchInfoList.stream().filter(PatchInfo::isPatchConsentObtained).map(PatchInfo::getFileName).collect(Collectors.toList());
        for (PatchInfo patchInfo : patchInfoList) {
            String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            if (selfSignedPatches.contains(patchInfo.getFileName())) {
                LOGGER.log(Level.INFO, "Skipping self-signed patch consent for the patch : {0} as it was already obtained", patchLocation);
                continue;
            }
            // An untrusted archive needs consent; the consent flag is set on the patch whatever
            // the answer, and a refusal deletes the file and drops the patch.
            if (!JarSignerUtils.isTrustedArchive(patchLocation)) {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_CONSENT);
                patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent as patch file is signed using self-signed certificate");
                patchStatus.setPatchLocation(patchLocation);
                patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                DeltaAgentUtil.publish(patchStatus);
                boolean consent = agentInputProvider.getSelfSignedPatchConsent(patchInfo);
                DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for using self-signed patch : " + patchLocation));
                // Marking the consent as asked lets later syncs skip the question once this list
                // is stored.
                patchInfo.setPatchConsent();
                if (!consent) {
                    String message = "The self-signed patch identified by name : " + patchInfo.getFileName() + " is deleted from patches folder as end-user consent turns negative";
                    DeltaAgentUtil.delete(new File(patchLocation));
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.SELF_SIGNED_PATCH_DELETED);
                    patchStatus.setMessage(message);
                    patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                    patchStatus.setPatchLocation(patchLocation);
                    DeltaAgentUtil.publish(patchStatus);
                    patchesToBeDeleted.add(patchInfo);
                }
            }
        }
        // Dropping refused patches may break the route, so a new shortest path is searched over
        // what remains; no route ends the sync without error.
        if (!patchesToBeDeleted.isEmpty()) {
            patchInfoList.removeAll(patchesToBeDeleted);
            sp = new ShortestPath(swapBaseVersions(patchInfoList), baseVersion, latestVersion, component);
            patchInfoList = swapBaseVersions(sp.getShortestPath());
            if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
                LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding self-signed patches.");
                return;
            }
        }
        // Every remaining ppm must verify as SUCCESS; any other state fails the whole sync, which
        // in autoSync deletes the patches folder.
        for (PatchInfo patchInfo : patchInfoList) {
            String downloadLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            final File file = new File(downloadLocation);
            PatchIntegrityState pis = verifyPatch(file.getCanonicalPath(), keyStoreDir, keyStorePassword);
            LOGGER.log(Level.INFO, "Patch integrity state :{0} for patch file : {1}.", new Object[]{pis, file.getCanonicalPath()});
            if (pis == PatchIntegrityState.SUCCESS) {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED);
                patchStatus.setMessage("Patch integrity validation passed for the patch : " + file.getCanonicalPath());
                patchStatus.setPatchLocation(file.getCanonicalPath());
                patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                DeltaAgentUtil.publish(patchStatus);
            } else {
                throw new DeltaAgentException(DeltaAgentException.PATCH_INTEGRITY_VALIDATION_FAILED, "Integrity validation failed for the patch " + file.getCanonicalPath());
            }
        }
        // The same list is reused for patches dropped by EULA refusal.
        patchesToBeDeleted.clear();
        // Patches whose EULA consent was stored by an earlier sync are not asked again.
        List<String> eulaConsentedPatches = metaPatchInfoList.stream().filter(PatchInfo::isEULAConsentObtained).map(PatchInfo::getFileName).collect(Collectors.toList());
        for (PatchInfo patchInfo : patchInfoList) {
            String patchLocation = patchesFile.getParent() + File.separator + patchInfo.getFileName();
            if (eulaConsentedPatches.contains(patchInfo.getFileName())) {
                LOGGER.log(Level.INFO, "Skipping getting EULA consent for patch : {0} as it was already obtained.", patchLocation);
                continue;
            }
            EULA eula = EULAUtils.getEULA(DeltaAgentUtil.server_home, new File(patchLocation).getCanonicalPath());
            if (eula != null) {
                String code = eula.getEULAConstant().getCode();
                // Consent is requested only for these two EULA codes; a patch with any other code,
                // or without a EULA, passes without a prompt.
                if (code.equals("EULA01") || code.equals("EULA03")) {
                    LOGGER.log(Level.INFO, "Going to get consent for EULA included in the patch : {0}", patchLocation);
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.EULA_CONSENT);
                    patchStatus.setMessage("Warning : Patch file downloaded from patch server contains EULA which needs to be read & accepted before proceeding.");
                    patchStatus.setPatchLocation(patchLocation);
                    DeltaAgentUtil.publish(patchStatus);
                    // The normalized EULA path is put on the patch before asking, so the provider
                    // can show the text it is asking about.
                    patchInfo.setEulaFilePath(eula.getEULAPath().normalize().toString());
                    boolean consent = agentInputProvider.getEULAConsentForPatch(patchInfo);
                    DeltaAgentUtil.audit(eula.getEULAConstant().getMessage());
                    DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for EULA for the patch : " + patchLocation));
                    // The answer is stored on the patch, so a later sync reading patches.props
                    // knows consent was given.
                    patchInfo.setEULAConsent(consent);
                    if (!consent) {
                        LOGGER.log(Level.INFO, "The patch identified by name : {0} is deleted from patches folder as EULA consent turns negative", patchInfo.getFileName());
                        DeltaAgentUtil.delete(new File(patchLocation));
                        patchesToBeDeleted.add(patchInfo);
                    }
                }
            }
        }
        // Same route recomputation as after self-signed refusals, now for patches whose EULA was
        // rejected.
        if (!patchesToBeDeleted.isEmpty()) {
            patchInfoList.removeAll(patchesToBeDeleted);
            sp = new ShortestPath(swapBaseVersions(patchInfoList), baseVersion, latestVersion, component);
            patchInfoList = swapBaseVersions(sp.getShortestPath());
            if (!isValidPathExist(patchInfoList, baseVersion, latestVersion)) {
                LOGGER.log(Level.INFO, "Shortest path to the latest patch is not available after excluding EULA rejected patches.");
                return;
            }
        }
        String patchesDir = patchesFile.getParent();
        // With on.restart.pause.agent.patching true, the pause file is created, so later scheduled
        // syncs skip the pending checks and park the route for schedule instead of downloading.
        if (Boolean.parseBoolean(properties.getProperty("on.restart.pause.agent.patching", "false"))) {
            File restartTouchFile = Paths.get(patchesDir, "pause_agent_patching").toFile();
            LOGGER.log(Level.INFO, "Create restart touch file to restrict apply of patches during server restart  :: {0}", restartTouchFile.createNewFile());
        }
        // patchList is replaced only here, after every check passed.
        patchList = patchInfoList;
        // Scheduled syncs signal success to autoSync; on-demand syncs do not, and store the list
        // to patches.props right away instead.
        isAutoSyncSuccessForSchedule = !onDemandSync;
        if (onDemandSync && !patchList.isEmpty()) {
            //Storing patchInfo list in patches.props file
            DeltaAgentUtil.storePatchMetaInfo(patchesFile, patchList);
        }
    }

    /**
     * Swaps base and temporary base on each patch that has a non-blank temporary base, changing
     * the PatchInfo objects themselves and returning them in a new list; calling it twice restores
     * the original bases.
     */
    List<PatchInfo> swapBaseVersions(List<PatchInfo> patchInfoList) {
        return patchInfoList.stream().peek(patchInfo -> {
            String tempBaseVersion = patchInfo.getTempBaseVersion();
            if (tempBaseVersion != null && !tempBaseVersion.trim().isEmpty()) {
                patchInfo.setTempBaseVersion(patchInfo.getBaseVersion());
                patchInfo.setBaseVersion(tempBaseVersion);
            }
        }).collect(Collectors.toList());
    }

    /**
     * Verifies the signatures of the given ppm file against the certificates
     * in the keystore.
     */
    private PatchIntegrityState verifyPatch(String ppmFilePath, String keyStoreDir, String password) {
        // Checks inputs in order (password, keystore directory, keystore file, ppm name,
        // certificates, file existence) and returns a specific state for the first failure. Then
        // every entry is read so the JarFile checks digests, signature files and certificate
        // blocks are collected by alias, and the final checks run in a fixed order; only a ppm
        // passing them all returns SUCCESS, and an unexpected exception gives FAILURE.
        if (password == null || password.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Please provide keystore password.");
            return PatchIntegrityState.PASSWORD_NOT_SUPPLIED;
        }
        if (keyStoreDir == null || keyStoreDir.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Please provide keystore directory.");
            return PatchIntegrityState.NO_KEYSTORE_FILE;
        }
        if (!DuplicateCertificateUtil.isKeyStoreExists(keyStoreDir)) {
            LOGGER.log(Level.SEVERE, "Please provide a valid keystore file.");
            return PatchIntegrityState.NO_KEYSTORE_FILE;
        }
        // Certificates keyed by alias, so a blacklisted one can be recognised by its alias prefix
        // further down.
        Map<String, X509Certificate> certificates = DuplicateCertificateUtil.getCertificatesWithAlias(keyStoreDir, password);
        // Only a path ending in .ppm is accepted, checked by name before the file is opened.
        if (ppmFilePath == null || !ppmFilePath.endsWith(".ppm")) {
            LOGGER.log(Level.SEVERE, "Please provide a PPM file.");
            return PatchIntegrityState.NO_PATCH_FILE;
        }
        if (certificates.isEmpty()) {
            LOGGER.log(Level.SEVERE, "Please provide certificates to verify.");
            return PatchIntegrityState.NO_CERTIFICATES;
        }

        if (!new File(ppmFilePath).exists()) {
            LOGGER.log(Level.SEVERE, "PPM File does not exist. Please specify a valid PPM file.");
            return PatchIntegrityState.PATCH_FILE_DOES_NOT_EXIST;
        }
        String alias;
        boolean isPPMSigned = false;
        Map<String, String> digestMap = new HashMap<>();
        Map<String, X509Certificate[]> signatureMap = new HashMap<>();
        List<X509Certificate> certificateList = new ArrayList<>();
        List<String> unsignedFiles = new ArrayList<>();
        List<String> digestFailedFiles = new ArrayList<>();
        List<String> signatureMismatchFiles = new ArrayList<>();
        Map<CodeSigner, X509Certificate> codeSignerX509CertificateMap = new HashMap<>();
        // Opening with verification on makes reading an entry whose digest does not match throw
        // SecurityException, which the loop below turns into a modified-content mark.
        try (JarFile jarFile = new JarFile(ppmFilePath, true)) {
            boolean hasSignature = false;
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry jarEntry = entries.nextElement();
                byte[] buffer = new byte[8192];
                boolean isDigestFailed = false;
                try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
                    String name = jarEntry.getName();
                    // Signing files are parsed instead of just read; the flag records that at
                    // least one such file exists.
                    if (DuplicateCertificateUtil.isSigningRelated(name) && DuplicateCertificateUtil.isBlockOrSF(name)) {
                        hasSignature = hasSignature || DuplicateCertificateUtil.isBlockOrSF(name);
                        // The alias is the file name without directory and extension, e.g.
                        // META-INF/SIGNER.SF gives SIGNER, which pairs a .SF file with its
                        // certificate block.
                        alias = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));
                        try {
                            if (name.endsWith(".SF")) {
                                Manifest sf = new Manifest(inputStream);
                                boolean digestFound = false;
                                for (Object obj : sf.getMainAttributes().keySet()) {
                                    String key = obj.toString();
                                    // The first main attribute ending in -Digest-Manifest names
                                    // the digest algorithm; removing the 16-character suffix from
                                    // SHA-256-Digest-Manifest leaves SHA-256.
                                    if (key.endsWith("-Digest-Manifest")) {
                                        digestMap.put(alias, key.substring(0, key.length() - 16));
                                        digestFound = true;
                                        break;
                                    }
                                }
                                if (!digestFound) {
                                    LOGGER.log(Level.SEVERE, "Digest values not found in {0}", name);
                                }
                            } else {
                                // A block file holds the signer's certificate chain; the chain is
                                // stored by alias and the client certificate picked from it is
                                // kept for matching against the keystore.
                                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                                Collection<? extends Certificate> certificateCollection = certificateFactory.generateCertificates(inputStream);
                                List<X509Certificate> x509Certificates = certificateCollection.stream().map(c -> (X509Certificate) c).collect(Collectors.toList());
                                X509Certificate[] x509CertificatesArray = x509Certificates.toArray(new X509Certificate[0]);
                                signatureMap.put(alias, x509CertificatesArray);
                                certificateList.add(DuplicateCertificateUtil.getClientCertificate(x509CertificatesArray));
                            }
                        } catch (IOException ioe) {
                            LOGGER.log(Level.SEVERE, "Unable to parse signature file {0}", name);
                            return PatchIntegrityState.UNABLE_TO_PARSE_SIGNATURE_FILE;
                        }
                    } else {
                        try {
                            // The content is read to the end only so the JarFile checks its
                            // digest; a SecurityException marks the entry as modified.
                            while (inputStream.read(buffer, 0, buffer.length) != -1) {
                                LOGGER.fine("Reading the jar input stream.");
                            }
                        } catch (SecurityException securityException) {
                            isDigestFailed = true;
                        }
                    }
                }
                if (isDigestFailed) {
                    digestFailedFiles.add(jarEntry.getName());
                } else {
                    // Code signers are available only after the entry has been read completely,
                    // which the reading above ensures.
                    CodeSigner[] signers = jarEntry.getCodeSigners();
                    boolean isSigned = signers != null;
                    isPPMSigned = isPPMSigned | isSigned;

                    // A non-directory entry without signers that is not a signing file counts as
                    // unsigned.
                    if ((!(jarEntry.isDirectory() || isSigned) && !DuplicateCertificateUtil.isSigningRelated(jarEntry.getName()))) {
                        unsignedFiles.add(jarEntry.getName());
                    }

                    if (isSigned) {
                        boolean anyMatch = false;
                        for (CodeSigner signer : signers) {
                            // Each signer's client certificate is computed once and cached, since
                            // the same signer appears on many entries.
                            if (!codeSignerX509CertificateMap.containsKey(signer)) {
                                codeSignerX509CertificateMap.put(signer, getCertificate(signer));
                            }
                            X509Certificate certificate = codeSignerX509CertificateMap.get(signer);
                            // One signer whose certificate is in the keystore is enough for the
                            // entry; blacklisting is judged separately below from the certificate
                            // blocks.
                            if (certificates.containsValue(certificate)) {
                                anyMatch = true;
                                break;
                            }
                        }
                        if (!anyMatch) {
                            signatureMismatchFiles.add(jarEntry.getName());
                        }
                    }
                }
            }
            // A ppm without any signature file is rejected before the certificate checks.
            if (!hasSignature) {
                LOGGER.log(Level.SEVERE, "PPM is not signed");
                return PatchIntegrityState.PATCH_NOT_SIGNED;
            }
            boolean anyMatch = false;
            // Only the first block certificate found in the keystore is examined; an alias
            // starting with blacklisted_ refuses the ppm outright.
            for (X509Certificate certificate : certificateList) {
                if (certificates.containsValue(certificate)) {
                    alias = getAliasFromMap(certificates, certificate);
                    if (alias != null && alias.startsWith("blacklisted_")) {
                        LOGGER.log(Level.SEVERE, "PPM is signed with a blacklisted certificate");
                        return PatchIntegrityState.SIGNED_WITH_BLACKLISTED_CERTIFICATE;
                    }
                    anyMatch = true;
                    break;
                }
            }
            if (!anyMatch) {
                LOGGER.log(Level.SEVERE, "Signature does not match with any available certificates.");
                return PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH;
            }
            // Every certificate block must have a .SF file with a digest attribute under the same
            // alias.
            if (!digestMap.isEmpty() || !signatureMap.isEmpty()) {
                for (String s : signatureMap.keySet()) {
                    if (!digestMap.containsKey(s)) {
                        LOGGER.log(Level.SEVERE, "Digest not found for certificate {0}", s);
                        return PatchIntegrityState.DIGEST_NOT_FOUND;
                    }
                }
            }
            // getManifest returns null when the jar has no manifest.
            if (jarFile.getManifest() == null) {
                LOGGER.log(Level.SEVERE, "Manifest is empty");
                return PatchIntegrityState.EMPTY_MANIFEST;
            }

            // At least one entry must carry code signers; signing files alone are not enough.
            if (!isPPMSigned) {
                LOGGER.log(Level.SEVERE, "PPM contents are not signed");
                return PatchIntegrityState.CONTENTS_NOT_SIGNED;
            }

            // Modified content is reported before unsigned content and before foreign signers, so
            // a ppm with several problems gets the first of these states.
            if (!digestFailedFiles.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Some PPM contents are modified. {0}", digestFailedFiles);
                return PatchIntegrityState.CONTENTS_MODIFIED;
            }

            if (!unsignedFiles.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Some PPM contents are not signed. {0}", unsignedFiles);
                return PatchIntegrityState.CONTENTS_NOT_SIGNED;
            }

            if (!signatureMismatchFiles.isEmpty()) {
                LOGGER.log(Level.SEVERE, "Some PPM contents are signed with different signer. {0}", signatureMismatchFiles);
                return PatchIntegrityState.CONTENTS_SIGNED_WITH_DIFFERENT_CERTIFICATE;
            }

            LOGGER.log(Level.INFO, "Patch Integrity verified. PPM file [{0}] and its contents are signed properly.", ppmFilePath);
            return PatchIntegrityState.SUCCESS;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return PatchIntegrityState.FAILURE;
        }
    }

    /**
     * Linear search returning the first alias whose certificate equals the given one, or null when
     * none does.
     */
    private String getAliasFromMap(Map<String, X509Certificate> certificateMap, X509Certificate certificate) {
        for (Map.Entry<String, X509Certificate> certificateEntry : certificateMap.entrySet()) {
            if (certificateEntry.getValue().equals(certificate)) {
                return certificateEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Picks the client certificate from the signer's certificate path with the same utility used
     * for the signature blocks, so both sides are compared in the same way.
     */
    private X509Certificate getCertificate(CodeSigner signer) {
        return DuplicateCertificateUtil.getClientCertificate(signer.getSignerCertPath().getCertificates().toArray(new X509Certificate[0]));
    }

    /* Applying HotSwap Patch */
    void applyHotSwap() throws Exception {
        // When the sync produced no new route, falls back to the list stored in patches.props so
        // earlier downloads can still be hotswapped. If every stored patch is COMPLETED and a pass
        // has succeeded before, nothing is attempted; otherwise the loaded entries are tried once
        // and cleared again afterwards.
        Path patchesProps = Paths.get(DeltaAgentUtil.server_home, "patches", "patches.props");
        boolean clearLater = false;
        if (patchList.isEmpty() && Files.exists(patchesProps)) {
            patchList.addAll(DeltaAgentUtil.readPatchMetaInfo(patchesProps.toFile()));
            // Before the first successful pass, completed entries are kept, so they are offered to
            // applyHotSwap again after a restart.
            if (patchList.stream().allMatch(p -> p.getHotSwapStatus() != null && p.getHotSwapStatus() == HotSwapStatus.COMPLETED) && firstAutoSyncSuccess) {
                patchList.clear();
            } else {
                clearLater = true;
            }
        }
        // An empty list leads to PATCH_HOTSWAP_ATTEMPT_SKIPPED inside the call.
        applyHotSwap(patchList);
        if (clearLater) {
            patchList.clear();
        }
    }

    /**
     * Hotswaps the given patches only when every ppm reports hot-swappable and the user consents
     * to the whole set. Each patch passes allowPatchUpgrade, preInvoke, the class swap and
     * postInvoke, with matching reverts on failure; the first failure stops the loop, publishes
     * PATCH_HOTSWAP_FAILED and is rethrown for on-demand syncs. patches.props is updated and
     * success published only when all succeed.
     */
    @SuppressWarnings("unchecked")
    void applyHotSwap(List<PatchInfo> patchList) throws Exception {
        boolean hotswapCheck = false;
        String patchesDir = Paths.get(DeltaAgentUtil.server_home, "patches").toString();
        if (!patchList.isEmpty()) {
            // An exception while inspecting a ppm counts as not hot-swappable, which disables
            // hotswap for the whole list.
            hotswapCheck = patchList.stream().map(patch -> new File(patchesDir + File.separator + patch.getFileName())).allMatch(patch -> {
                try {
                    return PatchUpdaterUtil.isHotSwappable(patch);
                } catch (Exception e) {
                    return false;
                }
            });
        }
        if (hotswapCheck) {
            // Provider and listeners get a read-only view, so they cannot change the list that is
            // iterated below.
            List<PatchInfo> patchInfoCopy = Collections.unmodifiableList(patchList);
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_CONSENT);
            patchStatus.setMessage("Warning : Patch file downloaded from patch server requires user consent before proceeding HotSwap");
            patchStatus.setPatchInfoList(patchInfoCopy);
            DeltaAgentUtil.publish(patchStatus);
            // One consent covers the whole list; a refusal skips every patch.
            boolean consent = agentInputProvider.getHotswapConsent(patchInfoCopy);
            DeltaAgentUtil.audit((consent ? "Accepted" : "Rejecting").concat(" consent for HotSwapping patches : " + patchList.stream().map(PatchInfo::getFileName).collect(Collectors.joining(","))));
            if (consent) {
                for (PatchInfo patchInfo : patchList) {
                    File ppmFile = new File(patchesDir + File.separator + patchInfo.getFileName());
                    // Built per patch and cleaned up in finally whether the swap worked or not.
                    HotSwapInstaller patchInstallerImpl = new HotSwapInstaller(DeltaAgentUtil.server_home, ppmFile);
                    try {
                        LOGGER.log(Level.INFO, "Initiating Hotswap for the patch : {0}.", patchInfo.getFileName());
                        patchInstallerImpl.loadHotSwapHandlerClassFromPatch(patchInfo.getFileName());
                        // The handler is created reflectively through the context class loader
                        // after the patch's handler class has been loaded; a veto from
                        // allowPatchUpgrade fails this patch before anything is changed.
                        HotSwapHandler hotSwapHandler = (HotSwapHandler) Thread.currentThread().getContextClassLoader().loadClass(HotSwapHandlerImpl.class.getName()).getDeclaredConstructor().newInstance();
                        if (!hotSwapHandler.allowPatchUpgrade(UpdateManagerUtil.getInfXmlData(ppmFile.toString()))) {
                            throw new Exception("Patch Validation denied for HotSwapping the patch : " + ppmFile.getName());
                        }
                        try {
                            // A preInvoke failure, including an Error, is undone with
                            // revertPreInvoke before the patch fails.
                            hotSwapHandler.preInvoke();
                        } catch (Throwable t) {
                            hotSwapHandler.revertPreInvoke(t);
                            throw new Exception("Error occurred when performing PreInvoke for the patch : " + ppmFile.getName(), t);
                        }
                        List<String> hotSwappedClasses;
                        try {
                            patchStatus = new PatchStatus(DeltaAgentStatusCode.PRE_HOTSWAP);
                            patchStatus.setMessage("Patch is about to be hotswapped");
                            patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                            DeltaAgentUtil.publish(patchStatus);
                            hotSwappedClasses = patchInstallerImpl.applyHotswap();
                        } catch (Exception | NoClassDefFoundError e) {
                            // The catch also takes NoClassDefFoundError, so a missing class during
                            // the swap still reverts preInvoke.
                            hotSwapHandler.revertPreInvoke(e);
                            LOGGER.log(Level.SEVERE, e.getMessage(), e);
                            throw new Exception("Error occurred when HotSwapping the patch : " + ppmFile.getName());
                        }
                        try {
                            hotSwapHandler.postInvoke();
                        } catch (Throwable t) {
                            // Undo runs in reverse order: postInvoke, then the swapped classes,
                            // then preInvoke.
                            hotSwapHandler.revertPostInvoke(t);
                            patchInstallerImpl.revert(hotSwappedClasses);
                            hotSwapHandler.revertPreInvoke(t);
                            throw new Exception("Error occurred when performing PostInvoke for the patch : " + ppmFile.getName(), t);
                        }
                        String hotswapMessage = "Patch : " + ppmFile.getName() + " HotSwapped successfully";
                        LOGGER.log(Level.INFO, hotswapMessage);
                        // The swapped class names are kept on the PatchInfo, the same object
                        // written to patches.props below.
                        patchInfo.setHotSwappedClasses(hotSwappedClasses);
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.POST_HOTSWAP);
                        patchStatus.setMessage(hotswapMessage);
                        patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                        DeltaAgentUtil.publish(patchStatus);
                    } catch (Exception e) {
                        // Clearing the flag skips the success update; patches swapped earlier in
                        // this loop stay swapped.
                        hotswapCheck = false;
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        LOGGER.log(Level.SEVERE, "Error occurred when trying to Hotswap the patch : {0} at runtime, patch will be applied in scheduled time.", patchInfo.getFileName());
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED);
                        patchStatus.setMessage(e.getMessage());
                        patchStatus.setPatchLocation(ppmFile.getCanonicalPath());
                        patchStatus.setPatchInfoList(Collections.singletonList(patchInfo));
                        DeltaAgentUtil.publish(patchStatus);
                        // On-demand callers receive the failure; a scheduled pass goes on, and the
                        // patch is installed at the scheduled time.
                        if (onDemandSync) {
                            throw e;
                        }
                        break;
                    } finally {
                        // Runs for every patch, successful or not.
                        patchInstallerImpl.cleanup();
                    }
                }
                if (hotswapCheck) {
                    // Rewritten for on-demand syncs, or when isHotSwapStatusChanged finds a stored
                    // status that differs.
                    if (!patchList.isEmpty() && (onDemandSync || isHotSwapStatusChanged(patchList))) {
                        File patchesFile = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
                        DeltaAgentUtil.storePatchMetaInfo(patchesFile, patchList);
                    }
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS);
                    patchStatus.setMessage("Patch(es) HotSwapped successfully");
                    patchStatus.setPatchInfoList(patchList);
                    DeltaAgentUtil.publish(patchStatus);
                }
            } else {
                // Refused consent leaves the patches for the scheduled installation.
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
                patchStatus.setMessage("Patch(es) Hotswap attempt skipped as the end-user consent turns negative.");
                patchStatus.setPatchInfoList(patchList);
                DeltaAgentUtil.publish(patchStatus);
            }
        } else {
            // Reached for an empty list or when any ppm is not hot-swappable.
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED);
            patchStatus.setMessage("Patch(es) Hotswap attempt skipped as there is no possibility of Hot-swapping.");
            patchStatus.setPatchInfoList(patchList);
            DeltaAgentUtil.publish(patchStatus);
        }
    }

    /**
     * Returns true when a stored patch has a non-null status other than COMPLETED while the same
     * file in the given list is COMPLETED, or when the pause file exists before any pass succeeded
     * and the stored list is non-empty. A missing file, an empty stored list or a read error gives
     * false.
     */
    private boolean isHotSwapStatusChanged(List<PatchInfo> patchInfoList) {
        try {
            File patchesFile = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
            if (patchesFile.exists()) {
                List<PatchInfo> patchList = DeltaAgentUtil.readPatchMetaInfo(patchesFile);
                Path pausePatching = Paths.get(DeltaAgentUtil.server_home, "patches", "pause_agent_patching");
                if (!patchList.isEmpty()) {
                    for (PatchInfo patchInfo : patchList) {
                        HotSwapStatus hotSwapStatus = patchInfo.getHotSwapStatus();
                        // The pause-file condition is joined by OR inside the loop, so it returns
                        // true on the first stored patch regardless of its status.
                        if (hotSwapStatus != null && hotSwapStatus != HotSwapStatus.COMPLETED && patchInfoList.stream()
                                .filter(pInfo -> pInfo.getFileName().equals(patchInfo.getFileName())).anyMatch(patchInfo1 -> patchInfo1.getHotSwapStatus() != null && patchInfo1.getHotSwapStatus() == HotSwapStatus.COMPLETED) || (Files.exists(pausePatching) && !firstAutoSyncSuccess)) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        } catch (IOException exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
        }
        return false;
    }

    /**
     * Stores patchList to patches.props, restores a parked route, then makes sure a TaskScheduler
     * will run the installer before the earliest patch validity. A scheduler with the same
     * validity is kept, and if it already has an apply time the new patches join that run;
     * otherwise the provider is asked for a time that is in the future and not after the validity.
     */
    @SuppressWarnings("unchecked")
    void schedule() throws Exception {
        // Without a patches folder, for example after autoSync deleted it, nothing is stored or
        // scheduled.
        if (!Files.exists(Paths.get(DeltaAgentUtil.server_home, "patches"))) {
            return;
        }
        Path patchesFile = Paths.get(DeltaAgentUtil.server_home, "patches", "patches.props");
        Path pausePatching = Paths.get(DeltaAgentUtil.server_home, "patches", "pause_agent_patching");
        // Written before tempPatchInfo is moved into patchList, so the file holds patchList as the
        // sync left it.
        DeltaAgentUtil.storePatchMetaInfo(patchesFile.toFile(), patchList);
        // Parked patches are restored only for scheduled runs with the pause file present and no
        // new route.
        if (Files.exists(pausePatching) && !tempPatchInfo.isEmpty() && patchList.isEmpty() && !onDemandSync) {
            LOGGER.info("Going to set patchinfo list for the patches downloaded as they are ready to be scheduled.");
            patchList.addAll(tempPatchInfo);
            tempPatchInfo.clear();
        }
        // Earliest validity among the patches; null means no deadline, which skips the validity
        // loop below.
        LocalDateTime minPatchValidity = DeltaAgentUtil.getMinPatchValidity(patchList);
        long reminderTaskPeriodicity = Long.parseLong(properties.getProperty("reminder.periodicity"));
        // Minutes to milliseconds, e.g. 60 becomes 3600000, the unit the scheduler reports back.
        reminderTaskPeriodicity = TimeUnit.MINUTES.toMillis(reminderTaskPeriodicity);
        TaskScheduler task = TaskScheduler.getInstance();
        if (task != null) {
            // Only the reminder period is updated on an existing scheduler; its install timer is
            // left as it is.
            if (task.getReminderPeriodicity() != reminderTaskPeriodicity) {
                task.updateReminderPeriodicity(reminderTaskPeriodicity);
                LOGGER.info("Task reminder period updated.");
            }
            //Cancel the timer task, if the minPatchValidity differs from the current installer task 
            if (minPatchValidity != null && (task.getMinPatchValidity() == null || task.getMinPatchValidity().compareTo(minPatchValidity) != 0)) {
                // A stored validity of null also counts as different; the old timer is shut down
                // before its replacement is built.
                String message = "Current installer task cancelled, new installer task will be scheduled with new schedule time.";
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_CANCELLED);
                patchStatus.setMessage(message);
                DeltaAgentUtil.publish(patchStatus);
                task.shutDownTimer();
                task = new TaskScheduler(minPatchValidity, reminderTaskPeriodicity, patchInstallerTask);
            }
            // A scheduler that already has an apply time keeps it, and the new patches get no
            // separate schedule.
            if (task.getCurrentPatchApplyTime() != null) {
                String message = "Installer task already scheduled and new patch(es) will get installed cumulatively with old scheduled time, hence task scheduling is skipped.";
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED);
                patchStatus.setMessage(message);
                DeltaAgentUtil.publish(patchStatus);
                return;
            }
        } else {
            task = new TaskScheduler(minPatchValidity, reminderTaskPeriodicity, patchInstallerTask);
        }
        // A null answer skips scheduling; autoSync's fallback then calls schedule again on later
        // passes while patchList is non-empty and no apply time exists.
        LocalDateTime scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
        if (scheduledDate != null) {
            if (minPatchValidity != null) {
                LOGGER.log(Level.INFO, "Patch(es) should be applied before {0}", minPatchValidity);
                // Asks again until the time is neither after the validity nor in the past; e.g.
                // validity 10:00 and an answer of 11:00 publishes SCHEDULE_DATE_AHEAD and asks
                // once more.
                do {
                    // checks the scheduledDate with patch validity and current date
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
                    patchStatus.setScheduledTime(scheduledDate);
                    // Checked first, so a time both past and after the validity is reported as
                    // after the validity.
                    if (scheduledDate.isAfter(minPatchValidity)) {
                        patchStatus.setMessage("One of the ppm's have patch validity shorter than the scheduled time");
                        DeltaAgentUtil.publish(patchStatus);
                        scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                    } else if (LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate)) {
                        patchStatus.setMessage("The patch installation time should be strictly later than the current time");
                        DeltaAgentUtil.publish(patchStatus);
                        scheduledDate = agentInputProvider.getScheduleTime(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                    }
                } while (scheduledDate.isAfter(minPatchValidity) || LocalDateTime.now(ZoneId.systemDefault()).isAfter(scheduledDate));
            }
            patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED);
            patchStatus.setMessage("Patch installation task is scheduled at ".concat(scheduledDate.toString()));
            patchStatus.setScheduledTime(scheduledDate);
            patchStatus.setPatchInfoList(patchList);
            DeltaAgentUtil.publish(patchStatus);
            // Example: install at 18:00 with a 60-minute reminder puts the reminder at 17:00; if
            // it is already later than 17:00, only the install is scheduled and the reminder flag
            // is false.
            LocalDateTime reminderDate = scheduledDate.minus(reminderTaskPeriodicity, ChronoUnit.MILLIS);
            if (LocalDateTime.now(ZoneId.systemDefault()).isAfter(reminderDate)) {
                LOGGER.log(Level.INFO, "Reminder task scheduling time specified should be greater than current time, skipping reminder task.");
                task.schedule(scheduledDate, false);
            } else {
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_REMINDER_TASK_SCHEDULED);
                patchStatus.setMessage("Patch reminder task is scheduled at ".concat(reminderDate.toString()));
                patchStatus.setReminderTime(reminderDate);
                DeltaAgentUtil.publish(patchStatus);
                task.schedule(scheduledDate, true);
            }
        } else {
            LOGGER.log(Level.INFO, "Skipping the scheduling of patches as the scheduled date is set as null.");
        }
    }

    /**
     * Timer task for periodic syncs; a tick that arrives during an on-demand sync is skipped, not
     * deferred, and the next one follows the normal period.
     */
    final class DeltaAgentTimer extends TimerTask {

        @Override
        public void run() {
            // onDemandSync is a plain field set by turnOnSyncOnDemand; the semaphore in autoSync
            // is what actually keeps two syncs apart.
            if (!onDemandSync) {
                autoSync();
            } else {
                LOGGER.log(Level.INFO, "OnDemand Sync is running, cannot auto-sync at this time.");
            }
        }
    }

    /**
     * Applies sync.patches: all keeps every patch, none drops them all, and any other value,
     * including the default emergency, keeps only patches of type Security, case ignored. The
     * result is then narrowed by filterBasedOnVersions, and an empty input gives an immutable
     * empty list.
     */
    List<PatchInfo> filterAndGet(String version, List<PatchInfo> patchInfoList) {
        List<PatchInfo> newPatchInfoList = new ArrayList<>(patchInfoList);
        if (patchInfoList != null && !patchInfoList.isEmpty()) {
            //Here based on the patch type we have to filter the patchinfo list
            String patchesSync = properties.getProperty("sync.patches", "emergency");
            // Only all sets this flag; unknown values fall through to the emergency behaviour.
            boolean allPatchesSync = false;
            boolean emergencyPatchesSync = true;
            if (patchesSync.equalsIgnoreCase("all")) {
                allPatchesSync = true;
            } else if (patchesSync.equalsIgnoreCase("none")) {
                emergencyPatchesSync = false;
                newPatchInfoList.clear();
            } else {
                allPatchesSync = false;
                emergencyPatchesSync = true;
            }
            if (allPatchesSync) {
                LOGGER.log(Level.INFO, "Patches sync is turned on, so skipping the filter of patches.");
            } else {
                if (emergencyPatchesSync) {
                    LOGGER.log(Level.INFO, "Emergency patches sync is turned on and other patches sync is turned off, so filtering emergency patches for download.");
                    // Type is compared case-insensitively, so security and SECURITY also pass.
                    newPatchInfoList = patchInfoList.stream().filter(patchInfo -> patchInfo.getPatchType().equalsIgnoreCase("Security")).collect(Collectors.toList());
                }
            }
            // Also reached for none, where the emptied list passes through unchanged.
            return filterBasedOnVersions(version, newPatchInfoList);
        } else {
            LOGGER.log(Level.INFO, "Returning empty Patch(es) list. Reason :: The patch(es) might not be uploaded/associated in patch server, or the product might be in latest version, or \"sync.patches\" property might be turned off.");
            return Collections.emptyList(); //Returning empty list when no patches are found
        }
    }

    /*
     * When no patch starts from the current version, keeps only the patches
     * whose version range spans the current version
     */
    private List<PatchInfo> filterBasedOnVersions(String currentVersion, List<PatchInfo> patchInfoList) {
        return filterAndGetRangePatches(currentVersion, patchInfoList);
    }

    /**
     * If some patch starts exactly at the current version the list is returned as is. Otherwise
     * only patches with a base below and a target above the current version that pass
     * isProductCompatible are kept, each getting the current version as temporary base. Example:
     * current 1000 with patches 900 to 1200 and 1200 to 1300 keeps only the first, with temporary
     * base 1000.
     */
    private List<PatchInfo> filterAndGetRangePatches(String currentVersion, List<PatchInfo> patchInfoList) {
        // An exact-start patch means normal routing works, so no range patches are needed.
        if (patchInfoList.stream().noneMatch(patchInfo -> patchInfo.getBaseVersion().equals(currentVersion))) {
            List<PatchInfo> newList = new ArrayList<>();
            int count = 0;
            for (PatchInfo info : patchInfoList) {
                String baseVersion = info.getBaseVersion();
                String patchVersion = info.getPatchVersion();
                ++count;
                // Both bounds are strict, so a patch ending exactly at the current version is
                // excluded.
                if (component.compare(baseVersion, currentVersion) < 0 && component.compare(patchVersion, currentVersion) > 0) {
                    String productCompatibility = info.getProductCompatibility();
                    // Compatibility is checked against the current version, not the patch's own
                    // base.
                    if (isProductCompatible(currentVersion, patchVersion, productCompatibility)) {
                        info.setTempBaseVersion(currentVersion);
                        newList.add(info);
                    }
                }
            }
            // count is positive whenever the list is non-empty, so a non-empty list with no
            // spanning patch yields an empty result.
            if (count > 0) {
                return newList;
            }
        }
        return patchInfoList;
    }

    /**
     * Parses the JSON compatibility array; no data means compatible. Only the entry whose
     * productName equals this product decides: a listed version equal to the current one is
     * accepted when it has no compPatchVersions, or when a listed patch requirement matches the
     * installed service packs. A matching product with no deciding version is compatible, while no
     * matching product at all is not.
     */
    @SuppressWarnings("unchecked")
    private boolean isProductCompatible(String currentVersion, String updatedProductVersion, String productCompatibility) {
        if (productCompatibility != null && !productCompatibility.trim().isEmpty()) {
            String currentProductName = DeltaAgentUtil.getProductName();
            // Malformed JSON throws a JSONException out of the filtering step.
            final JSONArray jsonArray = new JSONArray(productCompatibility);
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject product = jsonArray.getJSONObject(i);
                String productName = product.getString("productName");
                // Other products' entries are skipped; the first entry with this product name
                // decides the result.
                if (productName.equals(currentProductName)) {
                    final JSONArray versions = product.getJSONArray("versions");
                    if (versions != null) {
                        for (int j = 0; j < versions.length(); ++j) {
                            JSONObject version = versions.getJSONObject(j);
                            if (version.has("compProductVersion")) {
                                String compProductVersion = version.getString("compProductVersion");
                                // An upgrade whose target equals both the current version and the
                                // listed version is rejected.
                                if (component.compare(currentVersion, updatedProductVersion) == 0 && component.compare(compProductVersion, updatedProductVersion) == 0) {
                                    return false;
                                } else if (component.compare(compProductVersion, currentVersion) == 0) {
                                    // A matched version without patch requirements needs no
                                    // installed service pack check.
                                    if (!version.has("compPatchVersions")) {
                                        return true;
                                    }
                                    JSONArray patchVersions = version.getJSONArray("compPatchVersions");
                                    for (int k = 0; k < patchVersions.length(); ++k) {
                                        JSONObject patch = patchVersions.getJSONObject(k);
                                        String patchValue = patch.getString("value");
                                        String option = patch.getString("option");
                                        if (checkForPatchComp(patchValue, option, productName, compProductVersion)) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            }
                        }
                    }
                    // None of the listed versions decided, so the product entry alone is taken as
                    // compatible.
                    return true;
                }
            }
            // Compatibility data exists but does not mention this product, so the patch is
            // excluded.
            return false;
        }
        return true;
    }

    /**
     * Collects the service pack numbers installed on confProductVersion from the version list in
     * Patch/specs.xml and asks VersionChecker whether patchVersion fits them under the parsed
     * option. No specs.xml, or no version list, means not compatible.
     */
    private boolean checkForPatchComp(String patchVersion, String patchOption, String confProductName, String confProductVersion) {
        VersionProfile versionProfile = VersionProfile.getInstance();
        Path specsXml = Paths.get(DeltaAgentUtil.server_home, "Patch", "specs.xml");
        String specsPath = specsXml.toString();
        String[] versionArray = null;
        // The profile is read only when the file exists, so a missing file leaves versionArray
        // null.
        if (Files.exists(specsXml)) {
            versionProfile.readDocument(specsPath, false, false);
            versionArray = versionProfile.getTheVersions();
        }
        if (versionArray == null) {
            return false;
        }
        List<String> compatibleVersions = new ArrayList<>();
        // Both the SP and the longer ServicePack naming forms are matched, with spaces turned into
        // underscores; e.g. My Product with 1000 matches My_Product-1000-SP-3.
        String spVersion = confProductName + "-" + confProductVersion + "-SP-";
        spVersion = spVersion.replace(' ', '_');
        String spOldVersion = confProductName + "-" + confProductVersion + "-ServicePack-";
        spOldVersion = spOldVersion.replace(' ', '_');
        for (int l = 0; l < versionArray.length; ++l) {
            String installedVersion = versionArray[l];
            if (installedVersion.startsWith(spVersion) || installedVersion.startsWith(spOldVersion)) {
                // The text after the last hyphen is the pack number, so My_Product-1000-SP-3
                // yields 3.
                String patch = installedVersion.substring(installedVersion.lastIndexOf("-") + 1);
                compatibleVersions.add(patch);
            }
        }
        // An empty compatible list still goes to the checker, which decides with the given option.
        VersionChecker vChecker = new VersionChecker();
        int opt = CommonUtil.parseOption(patchOption);
        return vChecker.checkVersionCompatible(patchVersion, compatibleVersions.toArray(new String[0]), opt);
    }

    /**
     * Returns the instance the constructor recorded; the first call constructs and starts the
     * agent, so it can throw DeltaAgentException.
     */
    public static DeltaAgent getInstance() {
        if (deltaAgent == null) {
            deltaAgent = new DeltaAgent();
        }
        return deltaAgent;
    }

    /**
     * While on, timer ticks skip autoSync and syncs behave as on-demand: certificates always sync,
     * pending and pause handling are skipped, hotswap failures are rethrown and the
     * scheduled-success flag stays false.
     */
    void turnOnSyncOnDemand() {
        onDemandSync = true;
    }

    /**
     * Turning it off lets the next timer tick run autoSync again.
     */
    void turnOffSyncOnDemand() {
        onDemandSync = false;
    }

    /**
     * To check if delta agent instance is running or not
     */
    public static boolean isRunning() {
        // True from the start of the first construction onward, even if that construction disabled
        // the agent.
        return isRunning;
    }

    /**
     * Method to return Delta agent region, which must match the UpdateManager region.
     *
     * @return Region name
     */
    public static String getRegion() {
        // Fixed value compared with UpdateManager.getRegion(), case ignored, in validateRegion.
        return "GLOBAL";
    }

    /**
     * Enables the wrapper filter when the wrapper is configured to restart
     * the server on the schedule-time restart message.
     */
    public void checkAndEnableWrapperFilter() {
        // Evaluated once per call; the result is kept until the next call.
        isWrapperFilterEnabled = isWrapperFilterPropertyPresent();
    }

    /**
     * True only when the wrapper's filter trigger and action properties with suffix 10 hold
     * exactly this restart message and RESTART; missing properties default to empty and fail the
     * match, and any error from WrapperAPI gives false.
     */
    private boolean isWrapperFilterPropertyPresent() {
        try {
            String restartMessage = "Going to restart the server and apply the patches as the schedule time reached.";
            Properties properties = WrapperAPI.getInstance().getProperties();
            String message = properties.getProperty("wrapper.filter.trigger.10", "");
            String value = properties.getProperty("wrapper.filter.action.10", "");
            // Both comparisons are case-sensitive, so the configured text must match character for
            // character.
            return message.equals(restartMessage) && value.equals("RESTART");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Method to return whether the wrapper filter is enabled or not
     *
     * @return boolean
     */
    public boolean isWrapperFilterEnabled() {
        // False until checkAndEnableWrapperFilter has run on this instance.
        return isWrapperFilterEnabled;
    }
}
