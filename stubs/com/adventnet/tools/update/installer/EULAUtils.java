/*
 * Stand-in for the installer's licence agreement lookup (com.adventnet.tools.update.installer.EULAUtils),
 * outside code that no registry serves. A patch's agreement is its root entry EULA.txt; the product's is
 * <home>/EULA.txt. Only the member this project calls is here.
 */
package com.adventnet.tools.update.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class EULAUtils {

    private EULAUtils() {
    }

    /**
     * Extracts the patch's EULA.txt to <home>/patchtemp/eula/<patch name>/EULA.txt and compares it
     * with the product's; null when the patch carries none.
     */
    public static EULA getEULA(String home, String ppmPath) throws IOException {
        try (ZipFile ppm = new ZipFile(ppmPath)) {
            ZipEntry entry = ppm.getEntry("EULA.txt");
            if (entry == null) {
                return null;
            }
            Path extracted = Paths.get(home, "patchtemp", "eula", Paths.get(ppmPath).getFileName().toString(), "EULA.txt");
            Files.createDirectories(extracted.getParent());
            try (InputStream in = ppm.getInputStream(entry)) {
                Files.copy(in, extracted, StandardCopyOption.REPLACE_EXISTING);
            }
            Path current = Paths.get(home, "EULA.txt");
            EULA.EULAConstant constant;
            if (!Files.exists(current)) {
                constant = EULA.EULAConstant.NEW;
            } else if (Arrays.equals(Files.readAllBytes(current), Files.readAllBytes(extracted))) {
                constant = EULA.EULAConstant.UNCHANGED;
            } else {
                constant = EULA.EULAConstant.CHANGED;
            }
            return new EULA(constant, extracted);
        }
    }
}
