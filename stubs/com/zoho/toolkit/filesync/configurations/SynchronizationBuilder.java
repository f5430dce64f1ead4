// Stand-in for the file sync toolkit's description of one sync: connection settings, source and
// destination base paths (the remote one on the remote machine), the entries and the direction.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.SyncAction;

public class SynchronizationBuilder {

    private final FileSyncConfig fileSyncConfig;
    private final String sourcePath;
    private final String destinationPath;
    private final SyncEntities syncEntities;
    private final SyncAction syncAction;

    private SynchronizationBuilder(Builder builder) {
        this.fileSyncConfig = builder.fileSyncConfig;
        this.sourcePath = builder.sourcePath;
        this.destinationPath = builder.destinationPath;
        this.syncEntities = builder.syncEntities;
        this.syncAction = builder.syncAction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public FileSyncConfig fileSyncConfig() {
        return fileSyncConfig;
    }

    public String sourcePath() {
        return sourcePath;
    }

    public String destinationPath() {
        return destinationPath;
    }

    public SyncEntities syncEntities() {
        return syncEntities;
    }

    public SyncAction syncAction() {
        return syncAction;
    }

    public static class Builder {

        private FileSyncConfig fileSyncConfig;
        private String sourcePath;
        private String destinationPath;
        private final SyncEntities syncEntities = new SyncEntities();
        private SyncAction syncAction;

        public Builder fileSyncConfig(FileSyncConfig fileSyncConfig) {
            this.fileSyncConfig = fileSyncConfig;
            return this;
        }

        public Builder sourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public Builder destinationPath(String destinationPath) {
            this.destinationPath = destinationPath;
            return this;
        }

        public Builder addEntities(SyncEntities entities) {
            entities.getMirrorDir().forEach(syncEntities::mirrorDir);
            entities.getCopyDir().forEach(syncEntities::copyDir);
            entities.getFiles().forEach(syncEntities::addFile);
            return this;
        }

        public Builder addDirectory(String name, SyncOperation operation) {
            return addDirectory(SyncDirectory.builder().name(name).build(), operation);
        }

        public Builder addDirectory(SyncDirectory directory, SyncOperation operation) {
            syncEntities.addDirectory(directory, operation);
            return this;
        }

        public Builder addFile(String file) {
            syncEntities.addFile(file);
            return this;
        }

        public Builder syncAction(SyncAction syncAction) {
            this.syncAction = syncAction;
            return this;
        }

        public SynchronizationBuilder build() {
            if (fileSyncConfig == null || sourcePath == null || destinationPath == null || syncAction == null) {
                throw new IllegalStateException("fileSyncConfig, sourcePath, destinationPath and syncAction are required");
            }
            return new SynchronizationBuilder(this);
        }
    }
}
