/*
 * Stand-in for the tools library's patch extraction helper (com.zoho.tools.util.UpgradeUtil), outside
 * code that no registry serves. Only the member this project calls is here.
 */
package com.zoho.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class UpgradeUtil {

    private UpgradeUtil() {
    }

    /** Writes the patch entry's content to the target file, creating its folders. */
    public static void extractFileFromPatch(InputStream in, String targetFile) throws IOException {
        Path target = Paths.get(targetFile);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
