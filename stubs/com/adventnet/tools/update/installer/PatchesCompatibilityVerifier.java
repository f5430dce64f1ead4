/*
 * Stand-in for the installer's patch verifier plug-in contract
 * (com.adventnet.tools.update.installer.PatchesCompatibilityVerifier), outside code that no registry
 * serves. Only the members this project implements are here.
 */
package com.adventnet.tools.update.installer;

import java.nio.file.Path;
import java.util.List;

public interface PatchesCompatibilityVerifier {

    boolean isHotSwappablePatch(Path ppmPath);

    void verifyPatch(Path ppmPath);

    /** The given patch file names in the order they are to be applied. */
    List<String> getPatchesOrdered(Path patchesDir, List<String> patchList);
}
