// Stand-in for the conf tree library's builder: ConfTreeBuilder.confTree().fromConfFile(path)...
// .build() reads the key=value files in the order given (java.util.Properties syntax).
package com.zoho.conf.tree;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Later fromConfFile calls override earlier keys; build gives ConfTree a copy, unaffected by later
 * reads.
 */
public class ConfTreeBuilder {

    private final Properties values = new Properties();

    private ConfTreeBuilder() {
    }

    public static ConfTreeBuilder confTree() {
        return new ConfTreeBuilder();
    }

    public ConfTreeBuilder fromConfFile(String path) {
        Properties file = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            file.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read conf file " + path, e);
        }
        values.putAll(file);
        return this;
    }

    public ConfTree build() {
        Properties copy = new Properties();
        copy.putAll(values);
        return new ConfTree(copy);
    }
}
