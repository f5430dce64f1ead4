/*
 * Stand-in for the installer's version comparison (com.adventnet.tools.update.installer.VersionChecker),
 * outside code that no registry serves. Versions are compared segment by segment, numerically where both
 * segments are numbers ("7.10" > "7.9"). Only the member this project calls, and the options
 * CommonUtil.parseOption gives, are here.
 */
package com.adventnet.tools.update.installer;

public class VersionChecker {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int GREATER = 2;
    public static final int GREATER_OR_EQUAL = 3;
    public static final int LESSER = 4;
    public static final int LESSER_OR_EQUAL = 5;

    /**
     * True when some installed version stands in the given relation to the required version, e.g.
     * required "5", installed {"3", "7"} and GREATER_OR_EQUAL gives true through "7".
     */
    public boolean checkVersionCompatible(String requiredVersion, String[] installedVersions, int option) {
        for (String installed : installedVersions) {
            int c = compare(installed, requiredVersion);
            boolean match;
            switch (option) {
                case EQUAL: match = c == 0; break;
                case NOT_EQUAL: match = c != 0; break;
                case GREATER: match = c > 0; break;
                case GREATER_OR_EQUAL: match = c >= 0; break;
                case LESSER: match = c < 0; break;
                case LESSER_OR_EQUAL: match = c <= 0; break;
                default: match = false;
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static int compare(String v1, String v2) {
        String[] a = v1.trim().split("[.\\-_]");
        String[] b = v2.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+") ? new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
