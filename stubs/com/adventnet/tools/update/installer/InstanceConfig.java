/*
 * Stand-in for the installer's instance configuration (com.adventnet.tools.update.installer.InstanceConfig),
 * outside code that no registry serves. Read from um_instance.config by UpdateManagerUtil.getInstanceConfig.
 * Only the members this project calls are here.
 */
package com.adventnet.tools.update.installer;

public class InstanceConfig {

    private final String keyStorePassword;
    private final String encryptionKey;

    public InstanceConfig(String keyStorePassword, String encryptionKey) {
        this.keyStorePassword = keyStorePassword;
        this.encryptionKey = encryptionKey;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }
}
