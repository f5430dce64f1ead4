// Stand-in for the file sync toolkit's reason robocopy gives for a file it did not copy.
package com.zoho.toolkit.filesync.robocopy;

public enum RobocopyErrorCode {
    ACCESS_DENIED
}
