/*
 * Restarts the product under YAJSW and reads its wrapper.conf as properties. Unlike the JSW
 * handler, restart never calls the wrapper itself: it prints a fixed message when the agent has
 * wrapper filtering enabled, and throws otherwise.
 */
package com.zoho.delta.wrapper;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Yet another java service wrapper handler
 */
public class YAJSWrapperHandler implements WrapperHandler {

    private static final Logger LOGGER = Logger.getLogger(YAJSWrapperHandler.class.getName());

    @Override
    public Properties getWrapperProperties() {
        final Properties properties = new Properties();
        // Resolves to server_home/conf/wrapper.conf; a missing file yields an empty Properties.
        Path wrapperFile = Paths.get(DeltaAgentUtil.server_home, "conf", "wrapper.conf");
        if (Files.exists(wrapperFile)) {
            try (FileInputStream input = new FileInputStream(wrapperFile.toFile())) {
                properties.load(input);
            } catch (IOException e) {
                // A read error is only logged, so the caller gets whatever load stored before
                // failing, possibly nothing.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return properties;
    }

    @Override
    public void restart() {
        final String restartMessage = "Going to restart the server and apply the patches " +
                "as the schedule time reached.";
        final Locale systemLocale = Locale.getDefault();
        boolean isLocaleChanged = false;
        if (DeltaAgent.getInstance().isWrapperFilterEnabled()) {
            try {
                // Only a non-English default is switched to en_US, and the finally block restores
                // it even if printing throws.
                if (!systemLocale.getLanguage().equals("en")) {
                    Locale.setDefault(Locale.US);
                    isLocaleChanged = true;
                }
                ConsoleOut.println(restartMessage);
            } catch (final Exception exception) {
                // There is no fallback restart here, so a print failure is logged and the method
                // returns normally.
                LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            } finally {
                if (isLocaleChanged) {
                    Locale.setDefault(systemLocale);
                }
            }
        } else {
            // Callers must handle this whenever filtering is disabled.
            throw new UnsupportedOperationException("Wrapper filters are not configured. Hence unable " +
                    "to restart for applying patches. Hint:: Configure wrapper filters " +
                    "in wrapper.conf(in Windows) or in wrapper_linux.conf(in Linux).");
        }
    }
}
