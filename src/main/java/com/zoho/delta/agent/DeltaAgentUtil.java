/*
 * Provides the static helpers behind a patch agent. It reads the agent settings file under
 * server_home/conf and the property list in update_conf.xml, then derives from mode and domain the
 * update server URL, the proxy and the keystore name. It downloads, checksums, records and checks
 * patch files under server_home/patches. The on-demand actions (sync, hot swap, apply) run only
 * when DeltaAgent.SEMAPHORE reports exactly one free permit, and they call turnOffSyncOnDemand in
 * a finally block after switching sync on. The only shared state is the cached settings in props,
 * the cached resourceURL and the shared date formatter; the other reads go to disk on every call.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.security.validator.url.Scheme;
import com.zoho.security.validator.url.URLValidatorAPI;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.tools.util.ProxyProperties;
import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeltaAgentUtil {

    /**
     * One named logger shared by every helper here and handed out through getLogger, so all agent
     * messages land in the same logger.
     */
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    public static Logger getLogger() {
        return LOGGER;
    }

    public static final String URL_SEPARATOR = "/";

    /**
     * Cache filled by the first successful getResourceUrl call and never cleared in this class, so
     * later changes to mode or domain are not picked up by it.
     */
    protected static String resourceURL = null;

    protected static final String DEV_URL = "https://updates-dev.example";

    protected static final String PRODUCTION_URL = "https://updates.example";

    /**
     * Resolved once at class load: the server.home system property wins, then server_home, then
     * the update manager's home directory unless it is ".", and otherwise the relative parent
     * directory.
     */
    public static String server_home = System.getProperty("server.home") != null ? System.getProperty("server.home")
            : (System.getProperty("server_home") != null ? System.getProperty("server_home")
            : (!UpdateManagerUtil.getHomeDirectory().equals(".") ? UpdateManagerUtil.getHomeDirectory() : ".." + File.separator));

    /**
     * Fixed at class load from server_home, so changing server_home later does not move this path.
     */
    protected static final String propFileLoc = server_home + File.separator + "conf" + File.separator + "delta_agent.properties";

    public static final String DELTA_AGENT_TOPIC = "DeltaAgentTopic";

    /**
     * Shared formatter for timestamps ending in a literal Z; it has no zone set, so it parses in
     * the JVM default zone.
     */
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Settings cache owned by loadProperties; it stays null until loadProperties is first called.
     */
    private static OrderedProperties props;

    /**
     * Collects every key that starts with the delta.agent. prefix, with the prefix stripped, in
     * the source order kept by the LinkedHashMap. For example, delta.agent.type=full becomes
     * type=full. A null or empty input, or one with no such keys, yields the single entry type
     * mapped to an empty string, so callers never get an empty map.
     */
    protected static Map<String, String> getAgentManifestProperties(OrderedProperties properties) {
        Map<String, String> agentManifestProps = new LinkedHashMap<>(1);
        String matcher = "delta.agent.";
        if (properties != null && !properties.isEmpty()) {
            properties.entrySet().forEach(entry -> {
                final String key = entry.getKey();
                if (key.startsWith(matcher)) {
                    agentManifestProps.put(key.replace(matcher, ""), entry.getValue());
                }
            });
        }
        if (agentManifestProps.isEmpty()) {
            agentManifestProps.put("type", "");
        }
        return agentManifestProps;
    }

    /**
     * The short-circuit means getResourceUrl, which can throw for an unknown mode, is consulted
     * only when a provider is given. No proxy is used when the resolved URL is the development
     * host.
     */
    public static ProxyProperties getProxy(ProxyProvider proxyProvider) {
        if (proxyProvider != null && !getResourceUrl().equals(DEV_URL)) {
            return proxyProvider.getProxyProperties();
        }
        return null;
    }

    /*
    Converts the given GMT time to the system default time zone.
     */
    protected static LocalDateTime getLocalTimeFromGMT(String timeString) {
        // The pattern matches the shared formatter, but this local copy is pinned to GMT. For
        // example, a GMT text at 10:00 read on a JVM at UTC+05:30 gives 15:30 local; unparsable
        // text is logged and yields null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        LocalDateTime ldt;
        try {
            ldt = ZonedDateTime.ofInstant(sdf.parse(timeString).toInstant(), ZoneId.systemDefault()).toLocalDateTime();
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            ldt = null;
        }
        return ldt;
    }

    /**
     * Unlike getLocalTimeFromGMT, this uses the shared formatter in the JVM default zone, so the
     * digits are read as local time and converting back to the default zone leaves them unchanged;
     * parse errors yield null.
     */
    protected static LocalDateTime parseLocalDateTime(String timeString) {
        LocalDateTime ldt;
        try {
            ldt = ZonedDateTime.ofInstant(simpleDateFormat.parse(timeString).toInstant(), ZoneId.systemDefault()).toLocalDateTime();
        } catch (ParseException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            ldt = null;
        }
        return ldt;
    }

    /**
     * Returns true only when the stream was fully copied to downloadLoc. An invalid URL throws
     * IllegalArgumentException before any connection is made, while network and copy errors are
     * logged and return false.
     */
    private static boolean saveFileFromUrl(Path downloadLoc, String httpsUrl, ProxyProperties proxy, String patchFileName) {
        String url = getValidatedURL(httpsUrl);
        if (url != null) {
            HttpURLConnection connection = null;
            try {
                connection = DuplicateNetworkUtil.getConnection(httpsUrl, proxy);
                connection.connect();
                try (InputStream inputStream = connection.getInputStream()) {
                    // The target must resolve canonically to server_home/patches/patchFileName, so
                    // downloadLoc has to sit in that exact folder under that exact name; any other
                    // location is refused with false.
                    String targetPath = new File(server_home + File.separator + "patches" + File.separator + patchFileName).getCanonicalPath();
                    if (downloadLoc.toFile().getCanonicalPath().equals(targetPath)) {
                        try {
                            Files.copy(inputStream, downloadLoc, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            // The partial file is removed before rethrowing because
                            // downloadPatches treats any existing file as already downloaded and
                            // would otherwise skip a corrupt copy.
                            Files.deleteIfExists(downloadLoc);
                            throw e;
                        }
                    } else {
                        LOGGER.log(Level.SEVERE, "Download location should starts with : {0}.", targetPath);
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            LOGGER.log(Level.SEVERE, "InValid download URL specified : {0}", httpsUrl);
            throw new IllegalArgumentException("InValid download URL specified");
        }
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    /**
     * A message, when present, is logged at the status's own level before the status is published
     * on DELTA_AGENT_TOPIC. Any failure is logged and rethrown as a DeltaAgentException with
     * UNDEFINED_ERROR.
     */
    protected static void publish(PatchStatus patchStatus) {
        try {
            if (patchStatus.getMessage() != null) {
                LOGGER.log(patchStatus.getLogLevel(), patchStatus.getMessage());
            }
            Messenger.publish(DELTA_AGENT_TOPIC, patchStatus);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new DeltaAgentException(DeltaAgentException.UNDEFINED_ERROR, "Error occurred while publishing notification.");
        }
    }

    /**
     * Builds a validator that accepts only the https scheme and allows the listed extra characters
     * per URL part. It returns the validator's safe form of the URL, or null when validation
     * throws MalformedURLException.
     */
    public static String getValidatedURL(String url) {
        URLValidatorAPI urlValidator = new URLValidatorAPI(false);
        urlValidator.setMode("error");
        Scheme scheme = new Scheme("https");
        char[] domainAuthority = {'_','@',':','%'};
        char[] pathInfo = {'_','/',';','%','='};
        char[] queryString = {'_','%','=','&'};
        char[] fragment = {'?','/','_','$','(',')','*','+','%',' '};
        scheme.setURLComponents(domainAuthority, pathInfo, queryString, fragment);
        urlValidator.addScheme(scheme);
        try {
            return urlValidator.getValidatedURLObject(url).getSafeURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Looks up the property named ProductName in update_conf.xml and returns its value attribute;
     * it returns null when no such element exists or the file cannot be parsed.
     */
    protected static String getProductName()  {
        Element productElement = getUpdateConfKey("ProductName");
        if (productElement != null) {
            return productElement.getAttributes().getNamedItem("value").getNodeValue();
        }
        return null;
    }

    /**
     * The patches directory is created with mkdir, not mkdirs, so its parent must already exist.
     * It must also be server_home/patches, or saveFileFromUrl refuses every write.
     */
    public static void downloadPatches(Path patchesDirectory, List<PatchInfo> patchInfoList, int retryCount, ProxyProvider proxyProvider) throws Exception {
        if (Files.notExists(patchesDirectory)) {
            LOGGER.log(Level.INFO, "Patches directory creation status : {0}", patchesDirectory.toFile().mkdir());
        }
        for (PatchInfo patch : patchInfoList) {
            ProxyProperties proxy = getProxy(proxyProvider);
            Path patchLocation = patchesDirectory.resolve(patch.getFileName());
            // retryCount is one counter for the whole list and is not reset per patch. With 3, a
            // first patch that fails twice leaves a single attempt for the rest. A count of zero
            // or less skips downloading without any error.
            while (retryCount > 0) {                                                                                        // Attempting download for the given retry count on failure
                if (!Files.notExists(patchLocation)) {
                    LOGGER.log(Level.INFO, "File : {0} already downloaded and placed in patches folder.", patch.getFileName());
                    break;
                }
                // A fresh download happens only when no file exists at the location; an
                // IllegalArgumentException for a bad link escapes at once and is not retried.
                boolean download = saveFileFromUrl(patchLocation, patch.getPatchDownloadLink(), proxy, patch.getFileName());
                if (download) {
                    LOGGER.log(Level.INFO, "Patch : {0} downloaded successful", patchLocation);
                    break;
                } else if (retryCount == 1) {
                    throw new Exception("Patch download retry count exceeded. Patch " + patchLocation + " download attempt failed.");
                }
                retryCount--;
            }
        }
    }

    /**
     * A null or empty list passes silently. Checks run in the order written, and the first failing
     * field throws; a patch ID of 0 counts as undefined.
     */
    public static void validatePatches(List<PatchInfo> patchInfoList) {
        if (patchInfoList == null || patchInfoList.isEmpty()) {
            return;
        }
        for (PatchInfo patchInfo : patchInfoList) {
            if (patchInfo.getPatchID() == 0) {
                throw new IllegalArgumentException("PatchInfo#patchid field should be defined");
            } else if (patchInfo.getBaseVersion() == null) {
                throw new IllegalArgumentException("PatchInfo#baseVersion field should not be empty");
            } else if (patchInfo.getPatchVersion() == null) {
                throw new IllegalArgumentException("PatchInfo#patchVersion field should not be empty");
            } else if (patchInfo.getProductName() == null) {
                throw new IllegalArgumentException("PatchInfo#productName field should not be empty");
            } else if (patchInfo.getPatchDownloadLink() == null) {
                throw new IllegalArgumentException("PatchInfo#patchDownloadLink field should not be empty");
            } else if (patchInfo.getCheckSum() == null) {
                throw new IllegalArgumentException("PatchInfo#checksum field should not be empty");
            } else if (patchInfo.getFileName() == null) {
                throw new IllegalArgumentException("Patch#FileName field should not be empty");
            } else if (!patchInfo.getFileName().endsWith(".ppm")) {
                throw new DeltaAgentException(DeltaAgentException.FILENAME_EXTENSION_MISMATCH, "PPM filename must ends with .ppm extension");
            }
        }
    }

    /**
     * Patches without a validity are ignored; if none has one, or the list is empty, the result is
     * null. The list itself must not be null.
     */
    public static LocalDateTime getMinPatchValidity(List<PatchInfo> patchInfoList) {
        return patchInfoList.stream().map(PatchInfo::getPatchValidity).filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
    }

    /**
     * Streams the file through SHA-512 in 4096-byte chunks, so large files are never held in
     * memory whole, and returns 128 lowercase hex characters.
     */
    public static String getSHA512Checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] dataBytes = new byte[4096];                                  //Read file data and update in message digest
            int nread;
            while ((nread = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nread);
            }
            byte[] mdBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte mdByte : mdBytes) {
                // Adding 0x100 forces exactly three hex digits, and substring(1) drops the leading
                // 1 to keep a zero pad. For example, byte 0x0a gives 266, "10a", then "0a"; byte
                // -1 gives 511, "1ff", then "ff".
                sb.append(Integer.toString((mdByte & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
    }

    /**
     * Writes the list so readPatchMetaInfo can rebuild it. The file is created first even when the
     * payload is null or empty, in which case it is left as is; otherwise it is fully overwritten.
     */
    protected static void storePatchMetaInfo(File file, List<PatchInfo> payload) throws IOException {
        if (!file.exists()) {
            LOGGER.log(Level.INFO, "patches.props file creation status : {0}", file.createNewFile());
        }

        Properties properties = new Properties();

        if (payload == null || payload.isEmpty()) {
            return;
        }

        // The patch key lists the IDs joined by commas, in list order. IDs 101 and 102 give
        // "101,102", and each patch's own properties are merged into the same file beside it.
        properties.put("patch", payload.stream().map(PatchInfo::getPatchID).map(String::valueOf).collect(Collectors.joining(",")));
        payload.forEach(patchInfo -> properties.putAll(patchInfo.getAsProperty()));

        try (FileWriter writer = new FileWriter(file);) {
            properties.store(writer, "Agent Patch Input");
        }
    }

    /**
     * Reverses storePatchMetaInfo: each comma-separated ID under the patch key is handed, with the
     * full property set, to PatchInfo.parseProperty. A missing file or missing patch key yields a
     * new empty mutable list.
     */
    public static List<PatchInfo> readPatchMetaInfo(File file) throws IOException {
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Properties properties = new Properties();
                properties.load(reader);

                if (properties.containsKey("patch")) {
                    String[] patch = properties.getProperty("patch").split(",");
                    int size = patch.length;
                    List<PatchInfo> patchInfoList = new ArrayList<>(size);
                    Set<String> propertyKeys = properties.stringPropertyNames();
                    for (int i = 0; i < size; i++) {
                        patchInfoList.add(PatchInfo.parseProperty(properties, patch[i], propertyKeys));
                    }
                    return patchInfoList;
                }
            }
        }
        return new ArrayList<>();
    }

    protected static void delete(File target) {
        FileHandler handler = new NIOHandler();
        handler.delete(target.toPath());
    }

    /**
     * Appends one line, the current date in brackets followed by the message, to
     * logs/audit/delta_audit.log under server_home. The directories and the file are created on
     * first use, and earlier lines are kept because the writer opens in append mode.
     */
    public static void audit(String message) throws IOException {
        File auditDirPath = new File(server_home + File.separator + "logs" + File.separator + "audit");
        if (!auditDirPath.exists()) {
            LOGGER.log(Level.INFO, "Creating audit directory :: {0} :: {1}", new Object[]{auditDirPath, auditDirPath.mkdirs()});
        }
        File auditFile = new File(auditDirPath + File.separator + "delta_audit.log");
        if (!auditFile.exists()) {
            LOGGER.log(Level.INFO, "Creating new audit file :: {0} :: {1}", new Object[]{auditFile, auditFile.createNewFile()});
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(auditFile, true))) {
            writer.write("[" + (new Date()) + "] " + message + "\n");
        }
    }

    /**
     * Returns the cached settings unless none are cached or reload is true, in which case the file
     * at propFileLoc is read again. A read failure is logged and null is returned.
     */
    protected static OrderedProperties loadProperties(boolean reload) {
        if (props == null || reload) {
            try (
                    InputStream input = Files.newInputStream(Paths.get(propFileLoc))
            ) {
                props = new OrderedProperties();
                props.load(input);
                return props;
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            return null;
        } else {
            return props;
        }
    }

    /**
     * Reads a fresh copy on every call with no caching, so it always reflects the file on disk; IO
     * errors go to the caller.
     */
    protected static OrderedProperties getProps(Path path) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            OrderedProperties localProps = new OrderedProperties();
            localProps.load(input);
            return localProps;
        }
    }

    /**
     * Replaces the whole delta.agent. block of the settings file with the given entries. It
     * returns true only when the block differed and the file was rewritten. The cached props is
     * not refreshed, so loadProperties(true) is needed to see the change.
     */
    public static boolean updateAgentManifestProperties(LinkedHashMap<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        String matcher = "delta.agent.";
        Path path = Paths.get(propFileLoc);
        OrderedProperties localProps;
        try {
            localProps = getProps(path);
            if(localProps == null) {
                LOGGER.log(Level.SEVERE, "Error occurred while loading properties from delta_agent.properties file.");
                return false;
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }

        Map<String, String> existingManifestProps = getAgentManifestProperties(localProps);
        // Map equality ignores order. A file with no delta.agent. keys reads as type mapped to an
        // empty string, so passing exactly that map is treated as no change.
        if (!existingManifestProps.equals(properties)) {
            // Old keys are removed before the new ones are set so that keys missing from the new
            // map do not survive. For example, an old delta.agent.path is dropped when the new map
            // holds only type.
            existingManifestProps.keySet().forEach(k -> localProps.removeProperty(matcher.concat(k)));
            properties.forEach((key, value) -> localProps.setProperty(matcher.concat(key), value));

            try (OutputStream os = Files.newOutputStream(path)) {
                localProps.store(os, null);
                return true;
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }
        } else {
            LOGGER.log(Level.INFO, "Delta Agent look-up path is not modified. Hence skipping.");
        }
        return false;
    }

    /**
     * A value of -1 for either periodicity means leave it alone, and a null time unit likewise.
     * The file is rewritten only if at least one value was accepted, and true means that write
     * succeeded.
     */
    public static boolean updateScheduleConfig(String scheduleTimeOut, long schedulePeriodicity, long reminderPeriodicity) {
        Path path = Paths.get(propFileLoc);
        OrderedProperties localProps;
        try {
            localProps = getProps(path);
            if(localProps == null) {
                LOGGER.log(Level.SEVERE, "Error occurred while loading properties from delta_agent.properties file.");
                return false;
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        if (localProps != null) {
            boolean changed = false;
            if (scheduleTimeOut != null) {
                // Only the exact lowercase words minutes and hours are accepted; anything else is
                // ignored without a log line.
                if (scheduleTimeOut.equals("minutes") || scheduleTimeOut.equals("hours")) {
                    localProps.setProperty("schedule.timeunit", scheduleTimeOut);
                    changed = true;
                }
            }
            if (schedulePeriodicity != -1L) {
                // The unit is read after the possible update above, so a new unit and a new
                // periodicity sent together are checked against the new unit. Sending hours with
                // 30 stores hours but rejects 30, and the file is still written.
                String timeUnit = localProps.getProperty("schedule.timeunit").trim();
                if (timeUnit.equals("minutes")) {
                    if (schedulePeriodicity > 0L && schedulePeriodicity <= 1440L) {
                        localProps.setProperty("schedule.periodicity", String.valueOf(schedulePeriodicity));
                        changed = true;
                    } else {
                        LOGGER.log(Level.INFO, "Skipping schedule periodicity update as the value should be defined between 1 and 1440 minutes inclusively.");
                    }
                }
                if (timeUnit.equals("hours")) {
                    if (schedulePeriodicity > 0L && schedulePeriodicity <= 24L) {
                        localProps.setProperty("schedule.periodicity", String.valueOf(schedulePeriodicity));
                        changed = true;
                    } else {
                        LOGGER.log(Level.INFO, "Skipping schedule periodicity update as the value should be defined between 1 and 24 hours inclusively.");
                    }
                }
            }
            // The reminder range is 1 to 60 regardless of the schedule time unit.
            if (reminderPeriodicity != -1L) {
                if (reminderPeriodicity > 0L && reminderPeriodicity <= 60L) {
                    localProps.setProperty("reminder.periodicity", String.valueOf(reminderPeriodicity));
                    changed = true;
                } else {
                    LOGGER.log(Level.INFO, "Skipping reminder periodicity update as the value should be defined between 1 and 60 minutes inclusively.");
                }
            }

            if (changed) {
                try (OutputStream os = Files.newOutputStream(path)) {
                    localProps.store(os, null);
                    return true;
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Both accepted modes, compared ignoring case, delegate to getUrlBasedOnDomain, which picks
     * the host by mode itself. getMode returns an empty string when the settings file cannot be
     * read, and that ends in the UNKNOWN_MODE exception.
     */
    public static String getResourceUrl() {
        if (resourceURL == null) {
            String mode = getMode();
            if (mode.equalsIgnoreCase("production")) {
                resourceURL = getUrlBasedOnDomain();
            } else if (mode.equalsIgnoreCase("development")) {
                resourceURL = getUrlBasedOnDomain();
            } else {
                throw new DeltaAgentException(DeltaAgentException.UNKNOWN_MODE, "The configured  mode " + mode + " is unknown. Hint:: Did you mean by production? Configure \"mode\" as \"production\" in delta_agent.properties file.");
            }
        }
        return resourceURL;
    }

    /**
     * A null, blank or "manageengine" domain gives the default hosts. Known partner domains get
     * their own hosts, and any other domain throws 10012. Any mode other than "development"
     * selects the production host.
     */
    public static final String getUrlBasedOnDomain() {
        String domain = getDomainName();
        String mode = getMode();
        if (domain == null || domain.trim().isEmpty() || domain.equalsIgnoreCase("manageengine")) {
            return mode.equalsIgnoreCase("development") ? DEV_URL : PRODUCTION_URL;
        } else if (domain.equalsIgnoreCase("intelliicu")) {
            return mode.equalsIgnoreCase("development") ? "https://partner-one-dev.example" :"https://updates.partner-one.example";
        } else if (domain.equalsIgnoreCase("mickeylite")) {
            return mode.equalsIgnoreCase("development") ? "https://partner-two-dev.example" : "https://partner-two.example";
        } else {
            throw new DeltaAgentException(DeltaAgentException.UNKNOWN_DOMAIN, "The domain " + domain + " configured in update_conf.xml is unknown.");
        }
    }

    /**
     * Returns null for a missing element, a blank value or any error, including a missing value
     * attribute, since Throwable is caught. Callers treat null as the default domain.
     */
    private static String getDomainName() {
        try {
            Element domainElement = getUpdateConfKey("Domain");
            if (domainElement == null) {
                return null;
            }
            String elementValue = domainElement.getAttributes().getNamedItem("value").getNodeValue();
            if (elementValue == null || elementValue.trim().isEmpty()) {
                return null;
            }
            return elementValue;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Parses update_conf.xml again on every call and returns the first property element whose name
     * attribute equals key exactly. It returns null when none matches or the file cannot be read
     * or parsed, which is logged as a warning.
     */
    private static Element getUpdateConfKey(String key) {
        String filePath = server_home + File.separator + "conf" + File.separator + "update_conf.xml";
        File xmlFile = new File(filePath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities from the configuration file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlFile);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("property");
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) nodeList.item(i);
                    if (element.getAttributes().getNamedItem("name").getNodeValue().equals(key)) {
                        return element;
                    }
                }
            }
            return null;
        } catch (SAXException | ParserConfigurationException | IOException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Falls back to production when the file has no mode key, but returns an empty string when the
     * file cannot be read, which getResourceUrl then rejects.
     */
    public static String getMode() {
        Path path = Paths.get(propFileLoc);
        OrderedProperties localProps;
        try {
            localProps = getProps(path);
            if(localProps == null) {
                LOGGER.log(Level.SEVERE, "Error occurred while loading properties from delta_agent.properties file.");
                return "";
            }
            return localProps.getProperty("mode", "production");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return "";
        }
    }

    /**
     * Builds the patch list from the manifest entries, product name, resource URL and proxy,
     * resolving the product location before asking DefaultPatchInfoProvider. The returned list is
     * read-only.
     */
    static List<PatchInfo> getPatchInfo() {
        // Uses the cached props directly; if loadProperties was never called, this is null and the
        // manifest becomes just type mapped to an empty string.
        Map<String, String> agentManifestProperties = getAgentManifestProperties(props);
        String productName = getProductName();
        String resourceUrl = getResourceUrl();
        ProxyProperties proxy = getProxy(DeltaAgent.getProxyProvider());
        String location = ResourceUtil.getProductLocation(resourceUrl, productName, proxy);
        List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, new LinkedHashMap<>(agentManifestProperties), location, productName, proxy);
        return Collections.unmodifiableList(patchInfoList);
    }

    public static boolean syncCertificatesAndPatches() {
        try {
            LOGGER.info("Sync of certificates and patches triggered upon user's request.");
            boolean isSuccess = execute(DeltaAgentFunctionality.SYNC_CERTIFICATES_AND_PATCHES, Collections.emptyList());
            LOGGER.info("OnDemand Sync of certificates and patches completed.");
            // Success needs both a completed sync and a reliability check on a freshly fetched
            // patch list. A busy agent, where execute returns false, or any exception yields
            // false.
            return isSuccess && PatchUpdaterUtil.isPatchesReliable(getPatchInfo()); // return checking with patches and certificates
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The latest target is the highest patch version of the filtered list under the component's
     * ordering, or the base version if there are no patches. The filtered list is base-swapped
     * before the shortest path is built and swapped back afterwards.
     */
    public static List<PatchInfo> checkForUpdates() throws Exception {
        // The Component serves both as the source of the installed version and as the comparator
        // that orders version strings in max below.
        Component component = VersioningService.getInstance().getComponent(getProductName());
        List<PatchInfo> patchInfoList = getPatchInfo();
        String baseVersion = component.version();
        DeltaAgent deltaAgent = DeltaAgent.getInstance();
        List<PatchInfo> filteredPatchInfoList = deltaAgent.filterAndGet(baseVersion, patchInfoList);
        Optional<String> version = filteredPatchInfoList
                .stream()
                .map(PatchInfo::getPatchVersion)
                .max(component);
        String latestVersion = version.orElse(baseVersion);

        // Base versions are swapped before the path search and the result is swapped again, so the
        // returned patches carry the same orientation as the filtered list.
        ShortestPath sp = new ShortestPath(deltaAgent.swapBaseVersions(filteredPatchInfoList), baseVersion, latestVersion, component);
        patchInfoList = deltaAgent.swapBaseVersions(sp.getShortestPath());
        LOGGER.log(Level.INFO, "Patch information list returned: {0}", patchInfoList);
        return Collections.unmodifiableList(patchInfoList);
    }

    public static void applyPatches() {
        applyPatches(false);
    }

    /**
     * A failed resync is not fatal; the apply step still runs with whatever is already in the
     * patches folder.
     */
    public static void applyPatches(boolean resyncPatchesRequired) {
        if (resyncPatchesRequired) {
            LOGGER.info("Going to sync patches and certificates before applying patches.");
            boolean isPatchesSynced = syncCertificatesAndPatches();
            if (isPatchesSynced) {
                LOGGER.log(Level.INFO, "Re-Synced with Delta server, and the latest patches are synced.");
            }
        }

        DeltaAgent deltaAgent = DeltaAgent.getInstance();
        try {

            PatchInstallerTask patchInstallerTask = new PatchInstallerTask();

            // The permit count is only inspected, not acquired, so when a sync holds the permit
            // the call silently does nothing.
            if (DeltaAgent.SEMAPHORE.availablePermits() == 1) {
                if (isPatchesAvailable()) {
                    LOGGER.log(Level.INFO, "Going to apply patches upon user's request.");
                    deltaAgent.turnOnSyncOnDemand();
                    patchInstallerTask.applyPPM();
                    LOGGER.log(Level.INFO, "Successfully applied patches upon user's request.");
                } else {
                    LOGGER.log(Level.INFO, "As Patches are not available, skipping the applying of patches.");
                }
            }
        } finally {
            // Runs on every path, including when sync-on-demand was never turned on because the
            // check above failed.
            deltaAgent.turnOffSyncOnDemand();
        }

    }

    /**
     * True only when a patch apply time is scheduled and lies from now up to the given number of
     * minutes ahead. Past times and a missing scheduler or apply time give false; a negative
     * argument throws.
     */
    public static boolean isScheduledTimeNearing(int minutes) {

        if (minutes < 0) {
            throw new IllegalArgumentException("Positive value for minutes is expected");
        }
        TaskScheduler taskScheduler = TaskScheduler.getInstance();

        if (taskScheduler != null) {
            LocalDateTime patchApplyTime = taskScheduler.getCurrentPatchApplyTime();
            if (patchApplyTime != null) {
                // MINUTES.between truncates toward zero. An apply time 4 minutes 30 seconds away
                // counts as 4, which passes for an argument of 4 or more, and a time 30 seconds in
                // the past counts as 0 and still passes.
                long diff = ChronoUnit.MINUTES.between(LocalDateTime.now(), patchApplyTime);
                return diff >= 0 && diff <= minutes;
            }
        }

        return false;
    }

    /**
     * Runs the hot swap through execute, so it returns false when another sync holds the permit or
     * any exception occurs, and otherwise whatever isHotSwapSuccess reports.
     */
    public static boolean hotSwapPatches(List<PatchInfo> patchInfoList) {
        try {
            LOGGER.info("Syncing Patches and Applying Hotswap triggered upon user's request.");
            return execute(DeltaAgentFunctionality.HOTSWAP_PATCHES, patchInfoList);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The same null, blank and default-domain rule as getUrlBasedOnDomain picks the default
     * keystore, and one partner domain picks another. Every other value throws
     * IllegalArgumentException, including the second partner domain that getUrlBasedOnDomain
     * accepts.
     */
    public static final String getKeyStoreBasedOnDomain() {
        String domain = getDomainName();
        if (domain == null || domain.trim().isEmpty() || domain.equalsIgnoreCase("manageengine")) {
            return "manageengine.keystore";
        } else if (domain.equalsIgnoreCase("intelliicu")) {
            return "delta_agent.keystore";
        } else {
            throw new IllegalArgumentException("The domain " + domain + " specified in update_conf.xml is unknown");
        }
    }

    private static boolean isPatchesAvailable() {
        try {
            Path patches = Paths.get(server_home, "patches");
            // listFiles returns null when the folder is missing or unreadable, and
            // validatePatchesFolder turns null into false.
            File[] patchesFolder = patches.toFile().listFiles();
            return Files.exists(patches) && validatePatchesFolder(patchesFolder);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Needs at least one entry ending in .ppm and one named exactly patches.props. Only names are
     * checked, not whether they are regular files or have content.
     */
    private static boolean validatePatchesFolder(File[] patchesFolder) {
        List<String> necessaryFiles = new ArrayList<>();
        if (patchesFolder != null) {
            necessaryFiles = Arrays.stream(patchesFolder)
                    .filter(p -> p.getName().endsWith(".ppm") || p.getName().equals("patches.props"))
                    .map(File::getName).collect(Collectors.toList());
        }
        return necessaryFiles.stream().anyMatch(s -> s.endsWith(".ppm")) && necessaryFiles.stream().anyMatch(s -> s.equals("patches.props"));
    }

    public static boolean isHotSwapSuccess(List<PatchInfo> patchList) {
        try {
            File patchesFile = new File(server_home + File.separator + "patches" + File.separator + "patches.props");
            // A non-empty argument is used as is; otherwise the recorded list is read back from
            // patches.props.
            List<PatchInfo> patchInfoList = patchList != null && !patchList.isEmpty() ? patchList : readPatchMetaInfo(patchesFile);
            if (patchInfoList.isEmpty()) {
                return false;
            }
            // A patch with no hot-swap status counts as a success. Only an explicit SKIPPED status
            // makes the whole result false.
            return patchInfoList.stream().noneMatch(patchInfo -> patchInfo.getHotSwapStatus() != null && patchInfo.getHotSwapStatus() == HotSwapStatus.SKIPPED);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Runs one on-demand action while switching sync-on-demand on, and switches it off in the
     * finally block. It returns false when the permit is busy, or for any functionality without a
     * case here.
     */
    private static boolean execute(DeltaAgentFunctionality functionality, List<PatchInfo> patchInfoList) throws Exception {
        if (DeltaAgent.SEMAPHORE.availablePermits() == 1) {
            DeltaAgent deltaAgent = DeltaAgent.getInstance();
            try {
                deltaAgent.turnOnSyncOnDemand();
                switch (functionality) {
                    case SYNC_CERTIFICATES_AND_PATCHES:
                        deltaAgent.syncCertificatesAndPatches();
                        return true;
                    case HOTSWAP_PATCHES:
                        deltaAgent.applyHotSwap(patchInfoList);
                        LOGGER.info("Syncing Patches and Applying Hotswap upon user's request completed.");
                        return isHotSwapSuccess(patchInfoList);
                }
            } finally {
                deltaAgent.turnOffSyncOnDemand();
            }
        } else {
            LOGGER.log(Level.INFO, "Sync already in process. Cannot interrupt sync.");
        }
        return false;
    }

    /**
     * Treats the server as down when none of its ports is in use, probed by trying to bind a
     * socket. A port from the system properties is checked alone; only when none is set are the
     * Connector ports in conf/server.xml tried.
     */
    static boolean isTomcatDown() throws Exception {

        Path serverXmlPath = Paths.get(server_home, "conf", "server.xml");
        int port = getPortFromSystemProp();

        if (port > 0) {
            if (!isPortFree(port)) {
                LOGGER.info("Tomcat is running.");
                return false;
            }
        } else {
            // Without a configured port the XML is required; a missing file throws, and a
            // non-numeric port attribute makes parseInt throw NumberFormatException to the caller.
            if (!Files.exists(serverXmlPath)) {
                throw new Exception("Tomcat running port not found. Please set system.property \"https.port\" and proceed.");
            }
            File serverXmlFile = serverXmlPath.toFile();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(serverXmlFile);
            Element rootElement = doc.getDocumentElement();
            NodeList connList = rootElement.getElementsByTagName("Connector");
            // The first busy connector port ends the search with false. A file with no Connector
            // elements leaves the result true.
            for (int i = 0; i < connList.getLength(); i++) {
                Element conElement = (Element) connList.item(i);
                String portStr = conElement.getAttribute("port");
                port = Integer.parseInt(portStr);
                if (!isPortFree(port)) {
                    LOGGER.info("Tomcat is running.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * https.port is preferred over http.port. With 8080 and 8443 set, 8443 is returned, with
     * neither set the result is -1, and a non-numeric value throws NumberFormatException.
     */
    private static int getPortFromSystemProp() {
        int httpPort = Integer.parseInt(System.getProperty("http.port", "-1"));
        int httpsPort = Integer.parseInt(System.getProperty("https.port", "-1"));

        if (httpsPort > 0) {
            return httpsPort;
        }
        if (httpPort > 0) {
            return httpPort;
        }
        return -1;
    }

    /**
     * A port is free when a ServerSocket can bind to it; the socket is closed at once.
     * Non-positive ports and any bind failure count as not free.
     */
    private static boolean isPortFree(int port) {
        if (port <= 0) {
            return false;
        }
        ServerSocket sock = null;
        try {
            sock = new ServerSocket(port);
        } catch (Exception ex) {
            return false;
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        return true;
    }
}
