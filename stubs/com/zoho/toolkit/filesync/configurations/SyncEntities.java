// Stand-in for the file sync toolkit's set of entries of one sync: directories to mirror,
// directories to copy and single files (paths relative to the sync's source and destination).
package com.zoho.toolkit.filesync.configurations;

import java.util.ArrayList;
import java.util.List;

public class SyncEntities {

    private final List<SyncDirectory> mirrorDir = new ArrayList<>();
    private final List<SyncDirectory> copyDir = new ArrayList<>();
    private final List<String> files = new ArrayList<>();

    public SyncEntities mirrorDir(SyncDirectory directory) {
        mirrorDir.add(directory);
        return this;
    }

    public SyncEntities copyDir(SyncDirectory directory) {
        copyDir.add(directory);
        return this;
    }

    public SyncEntities addDirectory(SyncDirectory directory, SyncOperation operation) {
        return operation == SyncOperation.MIRROR ? mirrorDir(directory) : copyDir(directory);
    }

    public SyncEntities addFile(String file) {
        files.add(file);
        return this;
    }

    public List<SyncDirectory> getMirrorDir() {
        return mirrorDir;
    }

    public List<SyncDirectory> getCopyDir() {
        return copyDir;
    }

    public List<String> getFiles() {
        return files;
    }
}
