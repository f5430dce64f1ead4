// Stand-in for the file sync toolkit's settings of one copy tool (rsync or robocopy).
package com.zoho.toolkit.filesync.configurations;

public interface SyncToolConfig {
}
