/*
 * Stand-in for the installer's common utility (com.adventnet.tools.update.CommonUtil), outside code
 * that no registry serves. Only the member this project calls is here.
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.VersionChecker;

public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * Maps a comparison operator ("=", "==", "!=", "&gt;", "&gt;=", "&lt;", "&lt;=") to the option
     * that VersionChecker.checkVersionCompatible takes; anything else gives -1.
     */
    public static int parseOption(String option) {
        switch (option == null ? "" : option.trim()) {
            case "=":
            case "==":
                return VersionChecker.EQUAL;
            case "!=":
                return VersionChecker.NOT_EQUAL;
            case ">":
                return VersionChecker.GREATER;
            case ">=":
                return VersionChecker.GREATER_OR_EQUAL;
            case "<":
                return VersionChecker.LESSER;
            case "<=":
                return VersionChecker.LESSER_OR_EQUAL;
            default:
                return -1;
        }
    }
}
