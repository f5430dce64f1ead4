package com.zoho.postgres.migrate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PostgreSQL version parsed from "postgres -V" output or a plain version string, for example
 * "postgres (PostgreSQL) 15.20 (Debian 15.20-0+deb12u1)" gives 15.20 and "9.6.24" gives 9.6.24.
 * The first dotted number in the text is taken. Text without one, such as "", gives 0.0.
 */
public class PGVersion {

    /**
     * Minor and maintenance are optional groups, so "16" alone matches and gives minor 0,
     * maintenance -1.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    final int major;
    final int minor;
    /**
     * The third number, -1 when the version has only two, as every release from 10 on does.
     */
    final int maintenance;
    final String version;

    public PGVersion(String versionText) {
        // null is read like text without a version and gives 0.0.
        Matcher matcher = VERSION_PATTERN.matcher(versionText == null ? "" : versionText);
        // find, not matches, takes the first match anywhere, so leading text such as "postgres
        // (PostgreSQL)" is skipped.
        if (matcher.find()) {
            // A run of digits beyond int range makes parseInt throw NumberFormatException.
            major = Integer.parseInt(matcher.group(1));
            minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
            maintenance = matcher.group(3) == null ? -1 : Integer.parseInt(matcher.group(3));
        } else {
            major = 0;
            minor = 0;
            maintenance = -1;
        }
        // The third part is shown only when present: "9.6.24" stays 9.6.24, "16" becomes 16.0.
        version = major + "." + minor + (maintenance == -1 ? "" : "." + maintenance);
    }

    public String version() {
        return version;
    }

    public int getMajor() {
        return major;
    }

    /**
     * The version as one number that orders like the version: each part below the major takes
     * three decimal places, so 15.20 gives 15.020 and sorts above 15.3 (15.003).
     */
    public double getFversion() {
        // A missing maintenance part (-1) counts as 0, so 15.20 gives 15.020. The ordering holds
        // only while minor and maintenance stay below 1000.
        return major + minor / 1000.0 + Math.max(maintenance, 0) / 1000000.0;
    }

    @Override
    public String toString() {
        return version;
    }

    /**
     * How a target version relates to the installed one: MAJOR or MINOR change, SAME version,
     * LOWER target, or INVALID when the versions cannot be compared.
     */
    public enum DiffType {
        MAJOR,
        MINOR,
        SAME,
        LOWER,
        INVALID
    }
}
