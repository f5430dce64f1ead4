package com.zoho.mickey.ha.delta.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.delta.agent.HotSwapInstaller;
import com.zoho.delta.agent.HotSwapUpdaterUtil;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HotswapUtil {
    private static final Logger LOG = Logger.getLogger(HotswapUtil.class.getName());

    /**
     * Adds a new hotswap entry to the HAProperties table.
     *
     * @param ipaddr The IP address associated with the hotswap entry.
     * @param key    The key for the hotswap entry.
     * @param value  The value for the hotswap entry.
     * @throws Exception if there is an issue adding the entry to the database.
     */
    public static void addHotswapEntry(String ipaddr, String key, String value) throws Exception {
        // Skip if the entry already exists
        String hotswapEntry = getHotswapEntry(ipaddr, key);
        if (hotswapEntry != null) {
            return;
        }

        DataObject dobj = new WritableDataObject();
        Row haProp = new Row("HAProperties");
        haProp.set("IP", ipaddr);
        haProp.set("KEY", key);
        haProp.set("VALUE", value);
        dobj.addRow(haProp);
        DataAccess.add(dobj);
    }

    /**
     * Updates an existing hotswap entry in the HAProperties table with a new value.
     *
     * @param ipaddr The IP address associated with the hotswap entry.
     * @param key    The key for the hotswap entry.
     * @param value  The new value for the hotswap entry.
     * @throws Exception if there is an issue updating the entry in the database.
     */
    public static void updateHotswapEntry(String ipaddr, String key, String value) throws Exception {
        // Updates every row matching key and IP. With no match it changes nothing and adds no row.
        UpdateQuery updateQuery = new UpdateQueryImpl("HAProperties");
        updateQuery.setUpdateColumn("VALUE", value);

        Criteria keyCriteria = new Criteria(Column.getColumn("HAProperties", "KEY"), key, QueryConstants.EQUAL);
        Criteria criteria = keyCriteria.and(new Criteria(Column.getColumn("HAProperties", "IP"), ipaddr, QueryConstants.EQUAL));
        updateQuery.setCriteria(criteria);

        DataAccess.update(updateQuery);
    }

    /**
     * Returns the VALUE of the first row matching IP and key, or null when there is none. The
     * extra false argument makes both matches case-insensitive, unlike the update and delete in
     * this class.
     */
    public static String getHotswapEntry(String ipaddr, String key) throws SQLException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HAProperties"));
        query.addSelectColumn(Column.getColumn("HAProperties", "KEY"));
        query.addSelectColumn(Column.getColumn("HAProperties", "VALUE"));

        Criteria ipCriteria = new Criteria(Column.getColumn("HAProperties", "IP"), ipaddr, QueryConstants.EQUAL, false);
        Criteria criteria = ipCriteria.and(new Criteria(Column.getColumn("HAProperties", "KEY"), key, QueryConstants.EQUAL, false));
        query.setCriteria(criteria);

        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            Record record = Records.query(query).connection(connection).stream().findFirst().orElse(null);
            if (record == null) {
                return null;
            }
            return record.getString("VALUE");
        }
    }

    /**
     * Deletes a hotswap entry from the HAProperties table based on the provided IP address and key.
     * This method constructs a delete query to remove the entry from the specified table.
     *
     * @param ipaddr the IP address associated with the hotswap entry
     * @param key    the key of the hotswap entry to be deleted
     * @throws Exception if there is an error while executing the delete operation
     */
    public static void deleteHotswapEntry(String ipaddr, String key) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("HAProperties");
        Criteria ipCriteria = new Criteria(Column.getColumn("HAProperties", "IP"), ipaddr, QueryConstants.EQUAL);
        Criteria criteria = ipCriteria.and(new Criteria(Column.getColumn("HAProperties", "KEY"), key, QueryConstants.EQUAL));
        deleteQuery.setCriteria(criteria);
        DataAccess.delete(deleteQuery);
    }

    /**
     * Returns false, without throwing, if the class list cannot be read or the revert fails. The
     * patches are loaded from patches/hotswap/<ppmFile> before the original classes are restored.
     */
    public static boolean revertPatches(String ppmFile) {
        Path hotswapDir = Paths.get(AppResources.SERVER_HOME, "patches", "hotswap", ppmFile);
        List<String> hotSwappedClasses = null;
        try {
            hotSwappedClasses = getHotSwappedClasses(ppmFile);
        } catch (IOException ioException) {
            LOG.log(Level.SEVERE, "Exception occurred while reading hotSwapped classes list.", ioException);
        }
        if (hotSwappedClasses == null) {
            return false;
        }
        try {
            LOG.log(Level.INFO, "Going to revert patch ::: {0}.", ppmFile);
            HotSwapUpdaterUtil.loadPatches(hotswapDir);
            HotSwapUpdaterUtil.loadOriginalClasses(hotswapDir, hotSwappedClasses.toArray(new String[0]));
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while reverting patch.", exception);
            return false;
        }
        return true;
    }

    public static boolean hotswapPatches(String patchFile) {
        File ppmFile = new File(AppResources.SERVER_HOME + File.separator + "patches" + File.separator + patchFile);
        if (!ppmFile.exists()) {
            LOG.log(Level.WARNING, "Patch file does not exists!!");
            return false;
        }
        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setFileName(String.valueOf(ppmFile));
        LOG.log(Level.INFO, "Going to hotswap patch ::: {0}.", ppmFile);
        HotSwapInstaller patchInstallerImpl = new HotSwapInstaller(AppResources.SERVER_HOME, ppmFile);
        try {
            patchInstallerImpl.loadHotSwapHandlerClassFromPatch(patchFile);
            patchInstallerImpl.applyHotswap();
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while hotswapping patch.", exception);
            return false;
        } finally {
            // Cleanup runs on success and on failure, so the installer is released even when
            // applyHotswap throws.
            patchInstallerImpl.cleanup();
        }
        LOG.log(Level.INFO, "Hotswap successfully applied for patch ::: {0}.", ppmFile);
        return true;
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private static List<String> getHotSwappedClasses(String patchFile) throws IOException {
        Path patchFileDir = Paths.get(AppResources.SERVER_HOME, "patches", patchFile);
        List<File> fjars;
        try (Stream<Path> pathStream = Files.find(patchFileDir, Integer.MAX_VALUE,
                (filePath, fileAttr) -> fileAttr.isRegularFile())) {
            fjars = pathStream.filter(path -> path.toString().endsWith(".fjar"))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        }

        List<String> classFileList = new ArrayList<>();
        for (File fjarFile : fjars) {
            // Always true after the filter above.
            if (fjarFile.toString().endsWith(".fjar")) {
                try (JarFile jarFile = new JarFile(fjarFile)) {
                    Enumeration<? extends JarEntry> jarEntries = jarFile.entries();
                    while (jarEntries.hasMoreElements()) {
                        JarEntry je = jarEntries.nextElement();
                        if (je.getName().endsWith(".class")) {
                            classFileList.add(patchFileDir + File.separator + "original" + File.separator
                                    + je.getName().replace("/", File.separator));
                        }
                    }
                }
            }
        }
        return classFileList;
    }

    /**
     * Runs up to retryCount times, stopping at the first success. Only RuntimeException is
     * retried. After the last failure it is wrapped and rethrown. A retryCount of zero or less
     * never runs the task and returns quietly.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static void retry(Runnable runnable, String operationType, int retryCount) {
        int i = 1;
        while (i <= retryCount) {
            try {
                runnable.run();
                return;
            } catch (RuntimeException exception) {
                String message = "Exception occurred while executing the " + operationType + " operation.";
                LOG.log(Level.SEVERE, message, exception);
                if (i == retryCount) {
                    throw new RuntimeException("Failed " + operationType + " operation after executing " + retryCount + " times.", exception);
                }
            }
            i++;
        }
    }

}
