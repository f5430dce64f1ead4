/*
 * Holds one patch's metadata and converts it between three forms: a JSON object read by parseJson,
 * a flat Properties set written by getAsProperty, and the same Properties read back by
 * parseProperty under "<patchID>." key prefixes. The Field enum supplies the key text shared by
 * all three, so changing a constant's text changes both the JSON contract and the stored keys.
 * Many setters return this so the parsers can chain them; the consent, EULA, hot-swap and custom
 * field setters return nothing. Hot-swap state comes either from a status file on disk, when the
 * swapped class list is set, or from stored properties.
 */
package com.zoho.delta.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Mutable value object; both parsers start from the no-argument constructor and fill fields
 * through setters, so any field not set keeps its Java default or the initializer below.
 */
public class PatchInfo {
    private static final Logger LOGGER = Logger.getLogger(PatchInfo.class.getName());
    private long patchID;
    /**
     * Text fields that parseJson fills from mandatory JSON keys and that equals dereferences on
     * the receiving object.
     */
    private String productName, baseVersion, patchVersion, patchType, patchDownloadLink, checkSum, fileName;
    /**
     * Set from the is_stop_ppm key: the JSON form holds "yes" in any case for true, while stored
     * properties hold "true" or "false".
     */
    private boolean isStopPPM;
    /**
     * Defaults to "development" when the JSON omits the mode key; parseProperty takes the stored
     * value as it is, possibly null.
     */
    private String mode;
    /**
     * Edition names split on commas without trimming; parseJson gives an empty list when none is
     * given, while parseProperty leaves the field null when the key is absent.
     */
    private List<String> applicableEditions;
    /**
     * Holds at most the keys "from" and "to".
     */
    private Map<String, String> applicableVersions;
    private String status;
    private String eulaFilePath;
    private boolean eulaConsent;
    private String productCompatibility;
    private String tempBaseVersion;
    private HotSwapStatus hotSwapStatus;

    public boolean isStopPPM() {
        return isStopPPM;
    }

    public String getMode() {
        return mode;
    }

    public List<String> getApplicableEditions() {
        return applicableEditions;
    }

    public Map<String, String> getApplicableVersions() {
        return applicableVersions;
    }

    public String getStatus() {
        return status;
    }

    private LocalDateTime patchValidity;
    /**
     * Starts as an immutable empty map, and setCustomField only replaces it with a non-empty
     * unmodifiable view, so it is never null.
     */
    private Map<String, Object> customField = Collections.emptyMap();
    /**
     * Replaced, not copied, by setHotSwappedClasses.
     */
    private List<String> hotSwappedClasses = new ArrayList<>(1);
    /**
     * Legacy flag: true when the status file reports COMPLETED or PARTIAL, or when a stored
     * "hotswapped" entry reads true.
     */
    @Deprecated
    private boolean hotswap;
    /**
     * Consent can only be switched on through the setter; parseProperty restores a stored false by
     * writing the field directly.
     */
    private boolean patchConsent;
    public boolean isPatchConsentObtained() { return this.patchConsent; }
    public void setPatchConsent() { this.patchConsent = true; }
    /**
     * Both times come from GMT text in the JSON via DeltaAgentUtil and are written back by
     * getAsProperty with a fixed pattern.
     */
    private LocalDateTime associatedTime, lastUpdatedTime;

    public long getPatchID() {
        return this.patchID;
    }

    public String getProductCompatibility() {
        return this.productCompatibility;
    }

    public PatchInfo setProductCompatibility(String productCompatibilityStr) {
        this.productCompatibility = productCompatibilityStr;
        return this;
    }

    public HotSwapStatus getHotSwapStatus() {
        return hotSwapStatus;
    }

    public void setHotSwapStatus(HotSwapStatus hotSwapStatus) {
        this.hotSwapStatus = hotSwapStatus;
    }

    public String getTempBaseVersion() {
        return tempBaseVersion;
    }

    public void setTempBaseVersion(String tempBaseVersion) {
        this.tempBaseVersion = tempBaseVersion;
    }

    /**
     * Builds a patch from a JSON object and consumes it: from, to and every key it reads are
     * removed, so the caller's object is changed and ends with only the leftover keys. The
     * mandatory keys patch_id, base_version, patch_version, patch_type, patch_url, checksum,
     * patch_filename, is_stop_ppm and status are read with get methods, which throw JSONException
     * when a key is absent; optional keys fall back to an empty list, null, "" or "development".
     */
    public static PatchInfo parseJson(final JSONObject jsonObj, final String productName) {
        Map<String, String> versionsMap = new HashMap<>();
        // from and to are pulled out first so they reach applicableVersions rather than
        // customField, e.g. {"from":"1.0","to":"2.0"} gives {from=1.0, to=2.0}.
        String field = Field.FROM.get();
        if (jsonObj.has(field)) {
            versionsMap.put(field, jsonObj.getString(field));
            jsonObj.remove(field);
        }
        field = Field.TO.get();
        if (jsonObj.has(field)) {
            versionsMap.put(field, jsonObj.getString(field));
            jsonObj.remove(field);
        }
        final String edition = jsonObj.optString(Field.APPLICABLE_EDITION.get());
        List<String> applicableEditions = new ArrayList<>(1);
        // e.g. "Pro,Std" gives [Pro, Std], while "Pro, Std" keeps the space in " Std";
        // Arrays.asList yields a fixed-size list, so no edition can be added to it later.
        if (!edition.isEmpty()) {
            String[] editions = edition.split(",");
            applicableEditions = Arrays.asList(editions);
        }
        // An absent or empty timestamp gives null, which getAsProperty then skips.
        LocalDateTime patchValidity = jsonObj.optString(Field.PATCH_VALIDITY.get()).isEmpty() ? null : DeltaAgentUtil.getLocalTimeFromGMT(jsonObj.getString(Field.PATCH_VALIDITY.get()));
        LocalDateTime associatedTime = jsonObj.optString(Field.ASSOCIATED_TIME.get()).isEmpty() ? null : DeltaAgentUtil.getLocalTimeFromGMT(jsonObj.getString(Field.ASSOCIATED_TIME.get()));
        LocalDateTime lastUpdatedTime = jsonObj.optString(Field.LAST_UPDATED_TIME.get()).isEmpty() ? null : DeltaAgentUtil.getLocalTimeFromGMT(jsonObj.getString(Field.LAST_UPDATED_TIME.get()));
        // The product name is passed in by the caller, not read from the JSON, and any is_stop_ppm
        // value other than "yes", such as "true", gives false.
        PatchInfo patchInfo = new PatchInfo().setPatchID(jsonObj.getLong(Field.PATCH_ID.get()))
                .setProductName(productName)
                .setBaseVersion(jsonObj.getString(Field.BASE_VERSION.get()))
                .setPatchVersion(jsonObj.getString(Field.PATCH_VERSION.get()))
                .setPatchType(jsonObj.getString(Field.PATCH_TYPE.get()))
                .setPatchDownloadLink(jsonObj.getString(Field.PATCH_URL.get()))
                .setCheckSum(jsonObj.getString(Field.CHECKSUM.get()))
                .setFileName(jsonObj.getString(Field.PATCH_FILE_NAME.get()))
                .setStopPPM(jsonObj.getString(Field.IS_STOP_PPM.get()).equalsIgnoreCase("yes"))
                .setMode(jsonObj.optString(Field.MODE.get(), "development"))
                .setApplicableEditions(applicableEditions)
                .setApplicableVersions(versionsMap)
                .setStatus(jsonObj.getString(Field.STATUS.get()))
                .setPatchValidity(patchValidity)
                .setAssociatedTime(associatedTime)
                .setLastUpdatedTime(lastUpdatedTime)
                .setProductCompatibility(jsonObj.has(Field.PRODUCT_COMPATIBILITY.get()) ? jsonObj.getString(Field.PRODUCT_COMPATIBILITY.get()) : "");
        // Runs only after every read, because the chain above still needs these keys.
        removeJsonFields(jsonObj);
        final Set<String> keySet = jsonObj.keySet();
        // Any key not listed in Field and not consumed above is kept, as its text, as a custom
        // field, e.g. {"patch_id":7,...,"owner":"x"} gives customField {owner=x}.
        if (!keySet.isEmpty()) {
            Map<String, Object> customField = new HashMap<>();
            keySet.forEach(key -> customField.put(key, String.valueOf(jsonObj.get(key))));
            patchInfo.setCustomField(customField);
        }
        return patchInfo;
    }

    public PatchInfo setPatchID(long patchID) {
        this.patchID = patchID;
        return this;
    }

    public PatchInfo setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public PatchInfo setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
        return this;
    }

    public PatchInfo setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
        return this;
    }

    public PatchInfo setPatchType(String patchType) {
        this.patchType = patchType;
        return this;
    }

    public PatchInfo setPatchDownloadLink(String patchDownloadLink) {
        this.patchDownloadLink = patchDownloadLink;
        return this;
    }

    public PatchInfo setCheckSum(String checkSum) {
        this.checkSum = checkSum;
        return this;
    }

    public PatchInfo setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public PatchInfo setStopPPM(boolean stopPPM) {
        isStopPPM = stopPPM;
        return this;
    }

    public PatchInfo setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public PatchInfo setApplicableEditions(List<String> applicableEditions) {
        this.applicableEditions = applicableEditions;
        return this;
    }

    public PatchInfo setApplicableVersions(Map<String, String> applicableVersions) {
        this.applicableVersions = applicableVersions;
        return this;
    }

    public PatchInfo setStatus(String status) {
        this.status = status;
        return this;
    }

    public PatchInfo setPatchValidity(LocalDateTime patchValidity) {
        this.patchValidity = patchValidity;
        return this;
    }

    public PatchInfo setAssociatedTime(LocalDateTime associatedTime) {
        this.associatedTime = associatedTime;
        return this;
    }

    public PatchInfo setLastUpdatedTime(LocalDateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
        return this;
    }

    /**
     * Null or empty input is ignored and the previous map is kept. The stored map is an
     * unmodifiable view, so later changes the caller makes to the passed map still show through.
     */
    public void setCustomField(Map<String, Object> customField) {
        if(customField != null && !customField.isEmpty()) {
            this.customField = Collections.unmodifiableMap(customField);
        }
    }

    /**
     * Deletes the keys parseJson has already read; product_name, applicable_version and
     * custom_field are not removed here, so a JSON carrying them passes them on to customField.
     */
    private static void removeJsonFields(JSONObject jsonObj) {
        jsonObj.remove(Field.APPLICABLE_EDITION.get());
        jsonObj.remove(Field.PATCH_VALIDITY.get());
        jsonObj.remove(Field.ASSOCIATED_TIME.get());
        jsonObj.remove(Field.LAST_UPDATED_TIME.get());
        jsonObj.remove(Field.PATCH_ID.get());
        jsonObj.remove(Field.BASE_VERSION.get());
        jsonObj.remove(Field.PATCH_VERSION.get());
        jsonObj.remove(Field.PATCH_TYPE.get());
        jsonObj.remove(Field.PATCH_URL.get());
        jsonObj.remove(Field.CHECKSUM.get());
        jsonObj.remove(Field.PATCH_FILE_NAME.get());
        jsonObj.remove(Field.IS_STOP_PPM.get());
        jsonObj.remove(Field.MODE.get());
        jsonObj.remove(Field.STATUS.get());
        if (jsonObj.has(Field.PRODUCT_COMPATIBILITY.get())) {
            jsonObj.remove(Field.PRODUCT_COMPATIBILITY.get());
        }
    }

    /**
     * Maps each field to its key text, used as the JSON key and as the suffix after "<patchID>."
     * in stored properties. PRODUCT_NAME is used only as a stored key, and FROM and TO are also
     * the keys inside applicableVersions.
     */
    public enum Field {
        PATCH_ID("patch_id"),
        PRODUCT_NAME("product_name"),
        BASE_VERSION("base_version"),
        PATCH_VERSION("patch_version"),
        PATCH_TYPE("patch_type"),
        PATCH_VALIDITY("patch_validity"),
        ASSOCIATED_TIME("associated_time"),
        LAST_UPDATED_TIME("last_updated_time"),
        PATCH_FILE_NAME("patch_filename"),
        PATCH_URL("patch_url"),
        STATUS("status"),
        APPLICABLE_EDITION("applicable_edition"),
        APPLICABLE_VERSION("applicable_version"),
        IS_STOP_PPM("is_stop_ppm"),
        CUSTOM_FIELD("custom_field"),
        MODE("mode"),
        CHECKSUM("checksum"),
        PRODUCT_COMPATIBILITY("product_compatibility"),
        FROM("from"),
        TO("to");
        final String field;

        Field(String field) {
            this.field = field;
        }

        public String get() {
            return field;
        }
    }

    public String getProductName() {
        return productName;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getPatchDownloadLink() {
        return patchDownloadLink;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public LocalDateTime getPatchValidity() {
        return patchValidity;
    }

    public String getPatchType() {
        return patchType;
    }

    /**
     * Returns the held unmodifiable map, which is never null.
     */
    public Map<String, Object> getCustomField() {
        return customField;
    }

    @Override
    public String toString() {
        // e.g. base 10.0 and patch 10.1 give "10.0 -> 10.1".
        return getBaseVersion() + " -> " + getPatchVersion();
    }

    public String getFileName() {
        return fileName;
    }

    public String getEulaFilePath() {
        return eulaFilePath;
    }

    public void setEulaFilePath(String eulaFilePath) {
        this.eulaFilePath = eulaFilePath;
    }

    public boolean isEULAConsentObtained() {
        return eulaConsent;
    }

    public void setEULAConsent(boolean eulaConsent) {
        this.eulaConsent = eulaConsent;
    }

    /**
     * Compares the text fields, isStopPPM and the four optional fields; patchID, status, editions,
     * versions, compatibility, consent and hot-swap state are not compared, so records with
     * different IDs can be equal. Each optional field must be null on both sides or set on both
     * sides before its values are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatchInfo)) return false;
        final PatchInfo patchInfo = (PatchInfo) o;
        if (patchValidity == null && patchInfo.patchValidity != null || patchInfo.patchValidity == null && patchValidity != null) {
            return false;
        }
        if (customField == null && patchInfo.customField != null || patchInfo.customField == null && customField != null) {
            return false;
        }
        if (associatedTime == null && patchInfo.associatedTime != null || patchInfo.associatedTime == null && associatedTime != null) {
            return false;
        }
        if (lastUpdatedTime == null && patchInfo.lastUpdatedTime != null || patchInfo.lastUpdatedTime == null && lastUpdatedTime != null) {
            return false;
        }
        boolean equal = productName.equals(patchInfo.productName) && baseVersion.equals(patchInfo.baseVersion) && patchVersion.equals(patchInfo.patchVersion) &&
                patchDownloadLink.equals(patchInfo.patchDownloadLink) && checkSum.equals(patchInfo.checkSum) && fileName.equals(patchInfo.fileName) && patchType.equals(patchInfo.patchType) && mode.equals(patchInfo.mode);
        if (this.patchValidity != null && patchInfo.patchValidity != null) {
            equal = equal && patchValidity.isEqual(patchInfo.patchValidity);
        }
        if (this.customField != null && patchInfo.customField != null) {
            equal = equal && customField.equals(patchInfo.customField);
        }
        if (this.associatedTime != null && patchInfo.associatedTime != null) {
            equal = equal && associatedTime.equals(patchInfo.associatedTime);
        }
        if (this.lastUpdatedTime != null && patchInfo.lastUpdatedTime != null) {
            equal = equal && lastUpdatedTime.equals(patchInfo.lastUpdatedTime);
        }
        equal = equal && isStopPPM == patchInfo.isStopPPM;
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal objects get the same hash.
        return Objects.hash(productName, baseVersion, patchVersion, patchDownloadLink, checkSum, fileName, patchValidity, customField);
    }

    @Deprecated
    public void setHotswap(boolean hotswap) {
        this.hotswap = hotswap;
    }

    @Deprecated
    public boolean isHotSwapped() {
        return hotswap;
    }

    /**
     * Stores the list itself and, only if it is non-empty, derives hot-swap state from the status
     * file under server_home/patches/hotswap/<fileName>/, so fileName must already be set. The
     * file's hotswap property defaults to COMPLETED when the file or key is missing or reading
     * fails, and COMPLETED or PARTIAL sets the legacy flag. The value must name a HotSwapStatus
     * constant, or valueOf throws IllegalArgumentException. An empty list leaves both flags
     * unchanged.
     */
    protected void setHotSwappedClasses(List<String> hotSwappedClasses) {
        this.hotSwappedClasses = hotSwappedClasses;
        if(!hotSwappedClasses.isEmpty()) {
            final Path touchFile = Paths.get(DeltaAgentUtil.server_home, "patches", "hotswap", this.fileName, "tomcat_class_hotswap.status");
            String hotswapValue = "COMPLETED";
            if(Files.exists(touchFile)) {
                final Properties properties = new Properties();
                try (final InputStream fis = Files.newInputStream(touchFile)) {
                    properties.load(fis);
                    hotswapValue = properties.getProperty("hotswap", hotswapValue);
                } catch (IOException e) { LOGGER.log(Level.SEVERE, e.getMessage(), e); }
            }
            this.hotswap = hotswapValue.equals("COMPLETED") || hotswapValue.equals("PARTIAL");
            this.hotSwapStatus = HotSwapStatus.valueOf(hotswapValue);
        }
    }

    /**
     * Returns a read-only view, which still shows any later change to the list that was passed to
     * setHotSwappedClasses.
     */
    public List<String> getHotSwappedClasses() {
        return Collections.unmodifiableList(this.hotSwappedClasses);
    }

    public LocalDateTime getAssociatedTime() { return associatedTime; }

    public LocalDateTime getLastUpdatedTime() { return lastUpdatedTime; }

    /**
     * Flattens this patch into properties keyed "<patchID>.<field>", e.g. patch 42 gives
     * "42.base_version". Custom fields go under "<patchID>.cf.<key>". Properties is a Hashtable,
     * so any null value put here (base version, status, mode, etc.) throws NullPointerException.
     */
    public Properties getAsProperty() {
        Properties properties = new Properties();
        String flag = String.valueOf(patchID).concat(".");
        properties.put(flag.concat(Field.BASE_VERSION.get()), baseVersion);
        properties.put(flag.concat(Field.PATCH_VERSION.get()), patchVersion);
        properties.put(flag.concat(Field.PRODUCT_NAME.get()), productName);
        properties.put(flag.concat(Field.PATCH_TYPE.get()), patchType);
        properties.put(flag.concat(Field.PATCH_URL.get()), patchDownloadLink);
        properties.put(flag.concat(Field.CHECKSUM.get()), checkSum);
        properties.put(flag.concat(Field.PATCH_FILE_NAME.get()), fileName);
        // Written as "true" or "false", the text parseProperty matches, unlike the "yes" used in
        // the JSON.
        properties.put(flag.concat(Field.IS_STOP_PPM.get()), String.valueOf(isStopPPM));
        properties.put(flag.concat(Field.MODE.get()), mode);
        // Editions are joined with commas, the form parseProperty splits again.
        if(applicableEditions != null && !applicableEditions.isEmpty()) {
            properties.put(flag.concat(Field.APPLICABLE_EDITION.get()), String.join(",", applicableEditions));
        }
        properties.put(flag.concat(Field.STATUS.get()), status);
        // The 'Z' is literal text: no zone conversion happens here, so the local time is written
        // as it is.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (patchValidity != null) {
            properties.put(flag.concat(Field.PATCH_VALIDITY.get()), patchValidity.format(dateTimeFormatter));
        }
        if (associatedTime != null) {
            properties.put(flag.concat(Field.ASSOCIATED_TIME.get()), associatedTime.format(dateTimeFormatter));
        }
        if (lastUpdatedTime != null) {
            properties.put(flag.concat(Field.LAST_UPDATED_TIME.get()), lastUpdatedTime.format(dateTimeFormatter));
        }
        if(applicableVersions != null && !applicableVersions.isEmpty()) {
            String key = Field.FROM.get();
            if(applicableVersions.containsKey(key)) {
                properties.put(flag.concat(key), applicableVersions.get(key));
            }
            key = Field.TO.get();
            if(applicableVersions.containsKey(key)) {
                properties.put(flag.concat(key), applicableVersions.get(key));
            }
        }
        // Blank compatibility is left out, so parseProperty later leaves the field null rather
        // than the "" that parseJson sets.
        if(productCompatibility != null && !productCompatibility.trim().isEmpty()) {
            properties.put(flag.concat(Field.PRODUCT_COMPATIBILITY.get()), productCompatibility);
        }
        if(customField != null && !customField.isEmpty()) {
            String cfFlag = flag.concat("cf.");
            // Each custom key goes under "<patchID>.cf.", e.g. owner on patch 42 becomes
            // 42.cf.owner, with the value stored as the object itself.
            customField.keySet().forEach(customKey -> properties.put(cfFlag.concat(customKey), customField.get(customKey)));
        }
        // Only a true legacy flag is written; parseProperty treats an absent entry as leaving the
        // flag false.
        if(isHotSwapped()) {
            properties.put(flag.concat("hotswapped"), "true");
        }
        if(hotSwapStatus != null && !String.valueOf(hotSwapStatus).trim().isEmpty()) {
            properties.put(flag.concat("hotSwapStatus"), String.valueOf(hotSwapStatus));
        }
        // Both consent flags are always written, so a stored record keeps them as true or false.
        properties.put(flag.concat("patchConsent"), String.valueOf(patchConsent));
        properties.put(flag.concat("eulaConsent"), String.valueOf(eulaConsent));
        return properties;
    }

    /**
     * Rebuilds the patch whose keys start with "<patchID>." from a Properties set that may hold
     * several patches. patchID must be a decimal number, as Long.parseLong throws otherwise, and
     * the is_stop_ppm entry must be present because its value is dereferenced. Custom fields are
     * found only among the keys in propertyKeys; every other value is looked up directly with
     * getProperty, which gives null when absent.
     */
    public static PatchInfo parseProperty(final Properties properties, final String patchID, final Set<String> propertyKeys) {
        String matcher = patchID.concat(".");
        PatchInfo patchInfo = new PatchInfo().setPatchID(Long.parseLong(patchID))
                .setProductName(properties.getProperty(matcher.concat(Field.PRODUCT_NAME.get())))
                .setBaseVersion(properties.getProperty(matcher.concat(Field.BASE_VERSION.get())))
                .setPatchVersion(properties.getProperty(matcher.concat(Field.PATCH_VERSION.get())))
                .setPatchType(properties.getProperty(matcher.concat(Field.PATCH_TYPE.get())))
                .setPatchDownloadLink(properties.getProperty(matcher.concat(Field.PATCH_URL.get())))
                .setCheckSum(properties.getProperty(matcher.concat(Field.CHECKSUM.get())))
                .setFileName(properties.getProperty(matcher.concat(Field.PATCH_FILE_NAME.get())))
                .setStopPPM(properties.getProperty(matcher.concat(Field.IS_STOP_PPM.get())).equalsIgnoreCase("true"))
                .setMode(properties.getProperty(matcher.concat(Field.MODE.get())))
                .setStatus(properties.getProperty(matcher.concat(Field.STATUS.get())));
        // Timestamps are parsed only when present and otherwise stay null.
        String patchValidity = properties.getProperty(matcher.concat(Field.PATCH_VALIDITY.get()));
        if (patchValidity != null) {
            patchInfo.setPatchValidity(DeltaAgentUtil.parseLocalDateTime(patchValidity));
        }
        String associatedTime = properties.getProperty(matcher.concat(Field.ASSOCIATED_TIME.get()));
        if (associatedTime != null) {
            patchInfo.setAssociatedTime(DeltaAgentUtil.parseLocalDateTime(associatedTime));
        }
        String lastUpdatedTime = properties.getProperty(matcher.concat(Field.LAST_UPDATED_TIME.get()));
        if (lastUpdatedTime != null) {
            patchInfo.setLastUpdatedTime(DeltaAgentUtil.parseLocalDateTime(lastUpdatedTime));
        }
        // Unlike parseJson, an absent key leaves editions null rather than an empty list.
        String applicableEditions = properties.getProperty(matcher.concat(Field.APPLICABLE_EDITION.get()));
        if (applicableEditions != null) {
            String[] editions = applicableEditions.split(",");
            patchInfo.setApplicableEditions(Arrays.asList(editions));
        }
        String productCompatibility = properties.getProperty(matcher.concat(Field.PRODUCT_COMPATIBILITY.get()));
        if (productCompatibility != null) {
            patchInfo.setProductCompatibility(productCompatibility);
        }
        Map<String, String> versionsMap = new HashMap<>();
        String field = Field.FROM.get(), value = properties.getProperty(matcher.concat(field));
        if (value != null) {
            versionsMap.put(field, value);
        }
        field = Field.TO.get();
        value = properties.getProperty(matcher.concat(field));
        if (value != null) {
            versionsMap.put(field, value);
        }
        // An empty map is set even when neither from nor to is stored.
        patchInfo.setApplicableVersions(versionsMap);
        Map<String, Object> customField = new HashMap<>();
        for (final String propertyKey : propertyKeys) {
            // e.g. for patch 42, key 42.cf.owner gives custom key owner; the trailing dot in the
            // prefix keeps keys of patch 420 from matching.
            if (propertyKey.startsWith(matcher.concat("cf."))) {
                customField.put(propertyKey.replace(matcher.concat("cf."), ""), properties.get(propertyKey));
            }
        }
        // An empty map is ignored by setCustomField, so the default empty map stays.
        patchInfo.setCustomField(customField);
        String hotswap = properties.getProperty(matcher.concat("hotswapped"));
        if(hotswap != null) {
            patchInfo.setHotswap(hotswap.equalsIgnoreCase("true"));
        }
        hotswap = properties.getProperty(matcher.concat("hotSwapStatus"));
        if(hotswap != null) {
            // The stored text must name a HotSwapStatus constant, or valueOf throws
            // IllegalArgumentException.
            patchInfo.setHotSwapStatus(HotSwapStatus.valueOf(hotswap));
        }
        // Written to the field directly because setPatchConsent can only set true; a missing entry
        // parses as false.
        patchInfo.patchConsent = Boolean.parseBoolean(properties.getProperty(matcher.concat("patchConsent")));
        patchInfo.setEULAConsent(Boolean.parseBoolean(properties.getProperty(matcher.concat("eulaConsent"))));
        return patchInfo;
    }
}
