// Stand-in for the persistence framework's utilities around conf/database_params.conf under the
// server home, a properties file with url, username, password and superuser_pass.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.AppResources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceUtil {

    private static final Logger LOGGER = Logger.getLogger(PersistenceUtil.class.getName());

    /**
     * The host keeps database passwords as configured, so its provider hands them on unchanged,
     * whatever the database type asked for.
     */
    private static final DBPasswordProvider DB_PASSWORD_PROVIDER = configuredPassword -> configuredPassword;

    public static Path getDBConfFile() {
        return Paths.get(AppResources.SERVER_HOME, "conf", "database_params.conf");
    }

    /**
     * The password provider of the given database type, or of the configured database when none
     * is given.
     */
    public static DBPasswordProvider getDBPasswordProvider(String... dbType) {
        return DB_PASSWORD_PROVIDER;
    }

    /**
     * Rewrites the "password" entry of database_params.conf, keeping every other line; the entry
     * is appended when missing. Returns false when the file cannot be rewritten.
     */
    public static boolean updatePasswordInDBConf(String password) {
        Path confFile = getDBConfFile();
        try {
            List<String> lines = new ArrayList<>();
            boolean replaced = false;
            for (String line : Files.readAllLines(confFile, StandardCharsets.ISO_8859_1)) {
                if (line.trim().matches("password\\s*[=:].*")) {
                    lines.add("password=" + escape(password));
                    replaced = true;
                } else {
                    lines.add(line);
                }
            }
            if (!replaced) {
                lines.add("password=" + escape(password));
            }
            Files.write(confFile, lines, StandardCharsets.ISO_8859_1);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to update password in " + confFile, e);
            return false;
        }
    }

    /**
     * Escapes the characters that java.util.Properties would otherwise read differently.
     */
    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '#' || c == '!' || c == '=' || c == ':' || (escaped.length() == 0 && c == ' ')) {
                escaped.append('\\');
            }
            if (c > 0xff) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
