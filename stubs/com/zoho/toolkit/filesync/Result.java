// Stand-in for the file sync toolkit's outcome of a sync: only the directories and files that
// failed, each with its SyncFailResult; both maps are empty when everything was copied.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.SyncDirectory;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {

    private final Map<SyncDirectory, SyncFailResult> dirResultMap = new LinkedHashMap<>();
    private final Map<String, SyncFailResult> fileResultMap = new LinkedHashMap<>();

    public Map<SyncDirectory, SyncFailResult> getDirResultMap() {
        return dirResultMap;
    }

    public Map<String, SyncFailResult> getFileResultMap() {
        return fileResultMap;
    }
}
