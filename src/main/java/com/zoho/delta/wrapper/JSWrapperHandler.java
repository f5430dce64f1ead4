/*
 * Restarts the product under the Java Service Wrapper and exposes that wrapper's properties.
 * restart prints a fixed message when the agent has wrapper filtering enabled, and otherwise hands
 * over to defaultRestart, which asks WrapperManager to restart.
 */
package com.zoho.delta.wrapper;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Java service wrapper handler
 */
public class JSWrapperHandler implements WrapperHandler {

    private static final Logger LOGGER = Logger.getLogger(JSWrapperHandler.class.getName());

    @Override
    public Properties getWrapperProperties() {
        // The properties come straight from the running wrapper, not from a file read here.
        return WrapperManager.getProperties();
    }

    /**
     * Restart the product. Filter the wrapper messages and add them to stdout if filters are
     * configured in wrapper conf.
     */
    @Override
    public void restart() {
        final String restartMessage = "Going to restart the server and apply the patches " +
                "as the schedule time reached.";
        // Captured before any change so the finally block can restore the JVM-wide default.
        final Locale systemLocale = Locale.getDefault();
        boolean isLocaleChanged = false;
        // With filtering on, no restart call is made here unless printing throws.
        if (DeltaAgent.getInstance().isWrapperFilterEnabled()) {
            try {
                // A non-English default such as de_DE is swapped for en_US while printing; en_GB
                // is left alone.
                if (!systemLocale.getLanguage().equals("en")) {
                    Locale.setDefault(Locale.US);
                    isLocaleChanged = true;
                }
                ConsoleOut.println(restartMessage);
            } catch (final Exception exception) {
                LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                // Falls back to a direct restart so a failed print does not skip the restart.
                defaultRestart();
            } finally {
                if (isLocaleChanged) {
                    Locale.setDefault(systemLocale);
                }
            }
        } else {
            defaultRestart();
        }
    }

    /**
     * Restart using the java service wrapper without filtering the wrapper messages.
     */
    private void defaultRestart() {
        if (System.getProperty("os.name", "").startsWith("Windows") && WrapperManager.isLaunchedAsService()) {
            File serviceFile = new File(DeltaAgentUtil.server_home + File.separator + "wrapper.service");
            // On a Windows service, an empty marker file is created if absent; a creation failure
            // is only logged and the restart still goes ahead.
            if (!serviceFile.exists()) {
                try {
                    LOGGER.log(Level.INFO, "wrapper.service file creation status : {0}.", serviceFile.createNewFile());
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Error occurred when creating a wrapper.service file.", e);
                }
            }
        }
        // Requests the restart and returns to the caller instead of blocking.
        WrapperManager.restartAndReturn();
    }
}
