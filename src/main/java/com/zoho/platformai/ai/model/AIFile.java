/*
 * Getter-only contract for file metadata plus a java.io.File handle.
 */
package com.zoho.platformai.ai.model;

import java.io.File;

public interface AIFile {
    String getId();

    long getCreated_time();

    String getStatus();

    File getFile();

    Long getSize();

    String getName();
}
