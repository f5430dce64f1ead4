/*
 * Stand-in for the versioning library's semantic version (com.zoho.versioning.SemVer), outside code that
 * no registry serves. java-semver does the parsing and the precedence (leniently, so "4344" reads as
 * 4344.0.0). Only the members this project calls are here.
 */
package com.zoho.versioning;

import com.github.zafarkhaja.semver.Version;

public final class SemVer implements Comparable<SemVer> {

    private final Version version;

    public SemVer(String version) {
        this.version = Version.parse(version.trim(), false);
    }

    /**
     * Semantic-version precedence. The sign gives the order; the size tells the highest part that
     * differs: 3 major, 2 minor, 1 patch or pre-release (see PatchType.getType).
     */
    @Override
    public int compareTo(SemVer other) {
        int sign = Integer.signum(version.compareToIgnoreBuildMetadata(other.version));
        if (sign == 0) {
            return 0;
        }
        if (version.majorVersion() != other.version.majorVersion()) {
            return 3 * sign;
        }
        return (version.minorVersion() != other.version.minorVersion() ? 2 : 1) * sign;
    }
}
