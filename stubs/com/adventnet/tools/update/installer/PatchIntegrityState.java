/*
 * Stand-in for the installer's patch signature check results
 * (com.adventnet.tools.update.installer.PatchIntegrityState), outside code that no registry serves.
 * Only the constants this project uses are here.
 */
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
    SUCCESS,
    FAILURE,
    PASSWORD_NOT_SUPPLIED,
    NO_KEYSTORE_FILE,
    NO_PATCH_FILE,
    NO_CERTIFICATES,
    PATCH_FILE_DOES_NOT_EXIST,
    UNABLE_TO_PARSE_SIGNATURE_FILE,
    PATCH_NOT_SIGNED,
    SIGNED_WITH_BLACKLISTED_CERTIFICATE,
    SIGNATURE_DOES_NOT_MATCH,
    DIGEST_NOT_FOUND,
    EMPTY_MANIFEST,
    CONTENTS_NOT_SIGNED,
    CONTENTS_MODIFIED,
    CONTENTS_SIGNED_WITH_DIFFERENT_CERTIFICATE
}
