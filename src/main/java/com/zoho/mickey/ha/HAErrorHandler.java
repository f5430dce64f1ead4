/*
 * Declares the callbacks for HA exceptions and replication errors, while replication results are
 * ignored unless an implementation overrides the default.
 */
package com.zoho.mickey.ha;

import com.zoho.toolkit.filesync.Result;

public interface HAErrorHandler {
    
    void handleError(HAException exp);
    
    void handleReplicationError(int errorCode, String replicationType, String message, boolean isPeerError);
    
    default void handleReplicationResult(Result replicationResult)
    {
    	return;
    }
}
