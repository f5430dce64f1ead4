/*
 * Stand-in for the versioning library's patch kinds (com.zoho.versioning.PatchType), outside code that
 * no registry serves. Only the member this project calls is here.
 */
package com.zoho.versioning;

public enum PatchType {
    NONE,
    PATCH,
    MINOR,
    MAJOR;

    /**
     * Kind of change from a SemVer comparison: its size tells the highest part that differs
     * (1 patch or pre-release, 2 minor, 3 major), its sign only the direction.
     */
    public static PatchType getType(int comparison) {
        switch (Math.abs(comparison)) {
            case 0: return NONE;
            case 1: return PATCH;
            case 2: return MINOR;
            default: return MAJOR;
        }
    }
}
