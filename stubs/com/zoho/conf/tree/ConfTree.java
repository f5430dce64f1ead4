// Stand-in for the conf tree library's merged view of key=value conf files: a key of a later file
// overrides the same key of an earlier one.
package com.zoho.conf.tree;

import java.util.Properties;

public class ConfTree {

    private final Properties values;

    ConfTree(Properties values) {
        this.values = values;
    }

    /**
     * The value of the key, or null.
     */
    public String get(String key) {
        return values.getProperty(key);
    }

    public String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }
}
