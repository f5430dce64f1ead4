// Stand-in for the file sync toolkit's connection settings: the remote machine, the copy tool's
// settings and whether the tool's output is logged.
package com.zoho.toolkit.filesync.configurations;

public class FileSyncConfig {

    private final String machineName;
    private final SyncToolConfig config;
    private final boolean requiresLogging;

    private FileSyncConfig(Builder builder) {
        this.machineName = builder.machineName;
        this.config = builder.config;
        this.requiresLogging = builder.requiresLogging;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().machineName(machineName).config(config).requiresLogging(requiresLogging);
    }

    public String machineName() {
        return machineName;
    }

    public SyncToolConfig config() {
        return config;
    }

    public boolean requiresLogging() {
        return requiresLogging;
    }

    public static class Builder {

        private String machineName;
        private SyncToolConfig config;
        private boolean requiresLogging;

        public Builder machineName(String machineName) {
            this.machineName = machineName;
            return this;
        }

        public Builder config(SyncToolConfig config) {
            this.config = config;
            return this;
        }

        public Builder requiresLogging(boolean requiresLogging) {
            this.requiresLogging = requiresLogging;
            return this;
        }

        public FileSyncConfig build() {
            if (machineName == null || config == null) {
                throw new IllegalStateException("machineName and config are required");
            }
            return new FileSyncConfig(this);
        }
    }
}
