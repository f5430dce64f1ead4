// Stand-in for the file sync toolkit's robocopy settings (Windows shares). Robocopy runs on
// Windows only; here the settings are only kept.
package com.zoho.toolkit.filesync.robocopy;

import com.zoho.toolkit.filesync.configurations.SyncToolConfig;
import com.zoho.toolkit.filesync.internal.PasswordProvider;

public class RobocopyConfig implements SyncToolConfig {

    private final boolean useCredentials;

    private RobocopyConfig(Builder builder) {
        this.useCredentials = builder.useCredentials;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean useCredentials() {
        return useCredentials;
    }

    /**
     * Only useCredentials reaches the built config here; the other setters ignore their arguments,
     * unlike the toolkit's builder, which keeps those settings for robocopy.
     */
    public static class Builder {

        private boolean useCredentials;

        public Builder powershellScriptPath(String powershellScriptPath) {
            return this;
        }

        public Builder requiresRobocopyLogging(RobocopyLog robocopyLog) {
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            this.useCredentials = useCredentials;
            return this;
        }

        public Builder passwordProvider(PasswordProvider passwordProvider) {
            return this;
        }

        public Builder shareName(String shareName) {
            return this;
        }

        public Builder username(String username) {
            return this;
        }

        public Builder password(char[] password) {
            return this;
        }

        public Builder multiThreadCount(int multiThreadCount) {
            return this;
        }

        public RobocopyConfig build() {
            return new RobocopyConfig(this);
        }
    }
}
