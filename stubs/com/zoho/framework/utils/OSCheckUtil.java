// Stand-in for the framework's operating system checks.
package com.zoho.framework.utils;

import java.util.Locale;

/**
 * Windows is any os.name starting with windows, ignoring case.
 */
public class OSCheckUtil {

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOS() {
        return getOSName();
    }

    public static boolean isWindows(String osName) {
        return osName.toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    public static boolean isWindows() {
        return getOSName().toLowerCase(Locale.ENGLISH).startsWith("windows");
    }
}
