/*
 * Stand-in for the installer's jar extraction helper (com.adventnet.tools.update.util.JarFileUtil),
 * outside code that no registry serves. Only the member this project calls is here.
 */
package com.adventnet.tools.update.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class JarFileUtil {

    private JarFileUtil() {
    }

    /** Extracts the named entries under destDir, keeping their paths; a missing entry throws. */
    public static void extractJarFile(String jarPath, List<String> entryNames, File destDir) throws IOException {
        Path dest = destDir.toPath().toAbsolutePath().normalize();
        try (JarFile jar = new JarFile(jarPath)) {
            for (String name : entryNames) {
                ZipEntry entry = jar.getEntry(name);
                if (entry == null) {
                    throw new IOException("Entry " + name + " not found in " + jarPath);
                }
                Path target = dest.resolve(name).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry " + name + " points outside " + dest);
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = jar.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
