// Stand-in for the file sync toolkit's robocopy logging choice (BOTH: log file and console).
package com.zoho.toolkit.filesync.robocopy;

public enum RobocopyLog {
    BOTH
}
