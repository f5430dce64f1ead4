/*
 * Stand-in for the installer's licence agreement of a patch (com.adventnet.tools.update.installer.EULA),
 * outside code that no registry serves. Built by EULAUtils.getEULA. Only the members this project calls
 * are here.
 */
package com.adventnet.tools.update.installer;

import java.nio.file.Path;

public class EULA {

    /** How a patch's agreement stands against the one the product already carries. */
    public enum EULAConstant {
        NEW("EULA01", "The patch carries a licence agreement the product has not shown before."),
        UNCHANGED("EULA02", "The patch carries the licence agreement the product already has."),
        CHANGED("EULA03", "The patch carries a changed licence agreement.");

        private final String code;
        private final String message;

        EULAConstant(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    private final EULAConstant constant;
    private final Path eulaPath;

    EULA(EULAConstant constant, Path eulaPath) {
        this.constant = constant;
        this.eulaPath = eulaPath;
    }

    public EULAConstant getEULAConstant() {
        return constant;
    }

    /** Where the patch's agreement text was extracted to, for showing it. */
    public Path getEULAPath() {
        return eulaPath;
    }
}
