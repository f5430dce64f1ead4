// Stand-in for the toolkit's operating system check.
package com.zoho.toolkit.commons;

import java.util.Locale;

public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows");
    }
}
