// Stand-in for the file sync toolkit's direction of a sync: PUSH copies from this machine to the
// remote one, PULL from the remote machine to this one.
package com.zoho.toolkit.filesync;

public enum SyncAction {
    PUSH,
    PULL
}
