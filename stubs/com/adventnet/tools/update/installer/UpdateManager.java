/*
 * Stand-in for the product's installer (com.adventnet.tools.update.installer.UpdateManager), a host
 * program outside this project that no registry serves. It installs nothing; it answers the questions
 * the agent asks from the files it is given. Its region is "GLOBAL". Its version is what the
 * UpdateManager-Version attribute of the manifest of the jar it is loaded from says; loaded from a
 * class folder it has none, and the agent's version check then fails as it should.
 * Only the members this project calls are here.
 */
package com.adventnet.tools.update.installer;

import java.nio.file.Path;

public final class UpdateManager {

    private UpdateManager() {
    }

    public static String getRegion() {
        return "GLOBAL";
    }

    /**
     * A patch counts as applied when the version profile Patch/specs.xml of the home holding its
     * patches folder lists the patch's file name without ".ppm" as an installed version.
     */
    public static boolean isPatchAppliedSuccessfully(Path ppmPath) {
        Path home = ppmPath.toAbsolutePath().getParent().getParent();
        Path specsXml = home.resolve("Patch").resolve("specs.xml");
        String name = ppmPath.getFileName().toString().replaceFirst("\\.ppm$", "");
        VersionProfile profile = VersionProfile.getInstance();
        synchronized (profile) {
            profile.readDocument(specsXml.toString(), false, false);
            String[] versions = profile.getTheVersions();
            if (versions != null) {
                for (String version : versions) {
                    if (version.equals(name)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
