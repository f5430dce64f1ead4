/*
 * Decides once, at construction, whether delta agent support is active in HA: it reads
 * conf/delta_agent.properties under the server home and checks the listener class property, and
 * every public handling method returns at once when it is not active. On the primary, a
 * pause_agent_patching marker under patches is created or removed according to a property. On the
 * secondary, that marker is always created. startSecondaryServer looks for an HAProperties row
 * tying this node's IP to the other node's IP; when one is found it removes the ha_temp stop file
 * and pushes ha_temp to the remote side, publishing a failure status on HATopic if that fails.
 */
package com.zoho.mickey.ha.delta.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAErrorCode;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.delta.DeltaAgentHAStatus;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeltaAgentHandler {

    private static final Logger LOG = Logger.getLogger(DeltaAgentHandler.class.getName());

    public static final String INSTALL_HOTSWAP_KEY_PREFIX = "InstallHotswap_";

    public static final String REVERT_HOTSWAP_KEY_PREFIX = "RevertHotswap_";
    /**
     * Used as the HAProperties KEY value that startSecondaryServer matches and then deletes.
     */
    public static final String DELETE_TEMP_FILE_DURING_STARTUP = "DELETE_TEMP_FILE_DURING_STARTUP";

    /**
     * Fixed at construction and checked first by every public handling method.
     */
    private final boolean isDeltaAgentEnabledInHA;
    /**
     * Stays null when delta agent is disabled; it is only read after the enabled check, so that
     * null is not dereferenced here. A failed read leaves an empty Properties, not null.
     */
    private Properties deltaAgentProps = null;

    public DeltaAgentHandler() {
        // The properties file is read once inside isDeltaAgentEnabled and read again just below
        // when enabled.
        this.isDeltaAgentEnabledInHA = isDeltaAgentEnabled();
        if (isDeltaAgentEnabledInHA) {
            final Path daPropsFile = Paths.get(AppResources.SERVER_HOME, "conf", "delta_agent.properties");
            deltaAgentProps = loadDAProps(daPropsFile);
        }
    }

    public void deltaAgentHandlingInPrimary() {
        if (!isDeltaAgentEnabledInHA) {
            return;
        }

        LOG.log(Level.INFO, "HA message Listener is added in the delta_agent.properties file. Hence, Delta Agent is enabled.");
        try {
            final Path pauseAgentPatchFile = Paths.get(AppResources.SERVER_HOME, "patches", "pause_agent_patching");

            // A missing property counts as false, so the marker is deleted; deleteIfExists does
            // nothing when it is already absent. Unlike the secondary path, the patches directory
            // is not created here, so if it is absent createFile throws and the catch only logs.
            if (Boolean.parseBoolean(deltaAgentProps.getProperty("on.restart.pause.agent.patching", "false"))) {
                if (!Files.exists(pauseAgentPatchFile)) {
                    Files.createFile(pauseAgentPatchFile);
                }
            } else {
                Files.deleteIfExists(pauseAgentPatchFile);
            }
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred during delta agent handling in primary server.", exception);
        }
    }

    public void deltaAgentHandlingInSecondary() {
        if (!isDeltaAgentEnabledInHA) {
            return;
        }

        try {
            LOG.log(Level.INFO, "Delta agent is enabled. Hence creating pause_agent_patching in secondary.");
            final Path pauseAgentPatchFile = Paths.get(AppResources.SERVER_HOME, "patches", "pause_agent_patching");
            // createDirectory makes only the last level, so SERVER_HOME itself must already exist.
            if (!Files.exists(pauseAgentPatchFile.getParent())) {
                Files.createDirectory(pauseAgentPatchFile.getParent());
            }
            // The existence check lets repeated calls pass, since createFile throws when the file
            // is already present.
            if (!Files.exists(pauseAgentPatchFile)) {
                Files.createFile(pauseAgentPatchFile);
            }
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred during delta agent handling in secondary server.", exception);
        }
    }

    /**
     * Starts the secondary server from its waiting state when a DELETE_TEMP_FILE_DURING_STARTUP entry
     * for the other node exists in the DB. The entry is removed afterwards.
     */
    public void startSecondaryServer(HAConfig haConfig) {

        if (!isDeltaAgentEnabledInHA) {
            return;
        }

        // Declared outside the try so the finally block can delete by it; it stays null when the
        // method returns before building it, e.g. when there is no other node IP, and then no
        // delete is attempted.
        Criteria criteria = null;
        try {
            final String otherNodeIP = DBUtil.getOtherNodeIP(false);
            if (otherNodeIP == null) {
                return;
            }

            final Criteria ipCriteria = new Criteria(new Column("HAProperties", "IP"), haConfig.ipaddr(), QueryConstants.EQUAL);
            final Criteria keyCriteria = new Criteria(new Column("HAProperties", "KEY"), DELETE_TEMP_FILE_DURING_STARTUP, QueryConstants.EQUAL);
            final Criteria valueCriteria = new Criteria(new Column("HAProperties", "VALUE"), otherNodeIP, QueryConstants.EQUAL);
            // A row must match all three columns. With this node at A and the other at B, only
            // IP=A, KEY=DELETE_TEMP_FILE_DURING_STARTUP, VALUE=B qualifies.
            criteria = ipCriteria.and(keyCriteria).and(valueCriteria);

            final DataObject dataObject = DataAccess.get("HAProperties", criteria);
            // On an empty result the finally block still runs the delete with the same criteria.
            if (dataObject.isEmpty()) {
                return;
            }
            LOG.log(Level.INFO, "DELETE_TEMP_FILE_DURING_STARTUP entry in present in the DB. Hence, starting the secondary server " +
                    "from the waiting state.");
            // A failure here surfaces as a RuntimeException, which the catch below turns into a
            // START_SECONDARY_FAILED notification.
            deleteTouchFileInSecondaryServer();
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while starting secondary server.", exception);
            try {
                Messenger.publish("HATopic", new DeltaAgentHAStatus(HAErrorCode.START_SECONDARY_FAILED));
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception occurred while publishing notification.", e);
            }
        } finally {
            // Runs whether the query and file work succeeded or not, so a matching entry is
            // removed once the criteria have been built.
            if (criteria != null) {
                try {
                    DataAccess.delete(criteria);
                } catch (Exception exception) {
                    LOG.log(Level.SEVERE, "Exception occurred while deleting DELETE_TEMP_FILE_DURING_STARTUP entry " +
                            "in DB.", exception);
                }
            }
        }
    }

    /**
     * Returns true only when the file exists and patchstatus.listener.class contains the listener
     * class name; any exception yields false.
     */
    private boolean isDeltaAgentEnabled() {
        try {
            final Path daPropsFile = Paths.get(AppResources.SERVER_HOME, "conf", "delta_agent.properties");
            if (!Files.exists(daPropsFile)) {
                return false;
            }

            final Properties daProps = loadDAProps(daPropsFile);
            final String listenerClasses = daProps.getProperty("patchstatus.listener.class");
            final String DELTA_AGENT_HA_MESSAGE_LISTENER = "com.zoho.mickey.ha.delta.DeltaAgentHAMessageListener";
            // contains is a substring test, so a property listing several listener classes still
            // passes as long as this name appears in it.
            if (listenerClasses == null || !listenerClasses.contains(DELTA_AGENT_HA_MESSAGE_LISTENER)) {
                return false;
            }
            return true;

        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception occurred while checking if delta agent is enabled or not.", exception);
            return false;
        }
    }

    /**
     * Read errors are logged and an empty Properties is returned, so callers fall back to defaults
     * instead of getting an exception.
     */
    private Properties loadDAProps(Path path) {
        final Properties daProps = new Properties();
        try (InputStream inputStream = Files.newInputStream(path)) {
            daProps.load(inputStream);
        } catch (IOException exception) {
            LOG.log(Level.SEVERE, "Exception occurred while reading delta_agent.properties file.", exception);
        }
        return daProps;
    }

    private void deleteTouchFileInSecondaryServer() {
        try {
            final Path haTempDir = Paths.get(AppResources.SERVER_HOME, "ha_temp");
            Path stop_secondary_file = haTempDir.resolve("stop_server_startup");

            // If ha_temp exists, only the stop file is removed. Otherwise an empty ha_temp is
            // created, and it has no stop file to delete.
            if (Files.exists(haTempDir)) {
                Files.deleteIfExists(stop_secondary_file);
            } else {
                Files.createDirectory(haTempDir);
            }
            // Pushes SERVER_HOME/ha_temp to HAUtil's remote path using SyncOperation.MIRROR, so
            // the remote ha_temp is synced from the local one after the stop file was removed.
            SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                    .fileSyncConfig(HAUtil.getFileSyncConfig())
                    .sourcePath(AppResources.SERVER_HOME)
                    .destinationPath(HAUtil.getRemotePath())
                    .addDirectory("ha_temp", SyncOperation.MIRROR)
                    .syncAction(SyncAction.PUSH)
                    .build();

            FileSynchronizer fileSynchronizer = new DefaultFileSynchronizer();
            Result result = fileSynchronizer.sync(synchronizationBuilder);
            // Any entry in the directory result map is treated as a failed sync.
            if (!result.getDirResultMap().isEmpty()) {
                throw new RuntimeException("Secondary server has not been started after PPM installation.");
            }
        } catch (Exception exception) {
            // Logged at INFO and rethrown wrapped, so the caller's catch publishes the failure
            // status.
            LOG.log(Level.INFO, "Exception occurred when trying to delete temp file in secondary server", exception);
            throw new RuntimeException("Exception occurred when trying to delete temp file in secondary server", exception);
        }
    }


    /**
     * Starts a named thread and returns without joining it; exceptions thrown by the runnable are
     * not caught here.
     */
    public static void run(Runnable runnable, String name) {
        Thread thread = new Thread(runnable);
        thread.setName(name);
        thread.start();
    }

    public boolean isDeltaAgentEnabledInHA() {
        return isDeltaAgentEnabledInHA;
    }


}
