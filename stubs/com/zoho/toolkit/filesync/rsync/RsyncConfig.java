// Stand-in for the file sync toolkit's rsync settings: rsync runs over ssh as the given user (the
// current user when none), with the private key file when credentials are used.
package com.zoho.toolkit.filesync.rsync;

import com.zoho.toolkit.filesync.configurations.SyncToolConfig;

public class RsyncConfig implements SyncToolConfig {

    private final String username;
    private final boolean useCredentials;
    private final String pemFilePath;

    private RsyncConfig(Builder builder) {
        this.username = builder.username;
        this.useCredentials = builder.useCredentials;
        this.pemFilePath = builder.pemFilePath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String username() {
        return username;
    }

    public boolean useCredentials() {
        return useCredentials;
    }

    public String pemFilePath() {
        return pemFilePath;
    }

    public static class Builder {

        private String username;
        private boolean useCredentials;
        private String pemFilePath;

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            this.useCredentials = useCredentials;
            return this;
        }

        public Builder pemFilePath(String pemFilePath) {
            this.pemFilePath = pemFilePath;
            return this;
        }

        public RsyncConfig build() {
            return new RsyncConfig(this);
        }
    }
}
