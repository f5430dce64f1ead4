/*
 * Stand-in for the tools library's file helper (com.zoho.tools.util.FileUtil), outside code that no
 * registry serves. Only the member this project calls is here.
 */
package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

    private FileUtil() {
    }

    /** Moves a file or directory to the target, replacing a target file. */
    public static void moveDirectory(File source, File target) throws IOException {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
