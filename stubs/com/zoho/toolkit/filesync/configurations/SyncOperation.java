// Stand-in for the file sync toolkit's kind of directory sync: MIRROR also deletes what the source
// no longer has, COPY only adds and overwrites.
package com.zoho.toolkit.filesync.configurations;

public enum SyncOperation {
    MIRROR,
    COPY
}
