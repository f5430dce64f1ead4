// Stand-in for the file sync toolkit's failed entry of a sync: the copy tool's exit value and the
// files it reported as not copied, with the reason.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.robocopy.RobocopyErrorCode;

import java.util.Collections;
import java.util.Map;

public class SyncFailResult {

    private final int exitValue;
    private final Map<String, RobocopyErrorCode> filesNotCopied;

    public SyncFailResult(int exitValue, Map<String, RobocopyErrorCode> filesNotCopied) {
        this.exitValue = exitValue;
        this.filesNotCopied = Collections.unmodifiableMap(filesNotCopied);
    }

    public int getExitValue() {
        return exitValue;
    }

    public Map<String, RobocopyErrorCode> getFilesNotCopied() {
        return filesNotCopied;
    }

    @Override
    public String toString() {
        return "SyncFailResult [exitValue=" + exitValue + ", filesNotCopied=" + filesNotCopied + "]";
    }
}
