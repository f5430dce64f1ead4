package com.zoho.mickey.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The error handler used when the HA conf names none ("ha.errorhandler"): failures are logged.
 */
public class DefaultErrorHandler implements HAErrorHandler {

	private static final Logger LOG = Logger.getLogger(DefaultErrorHandler.class.getName());

	@Override
	public void handleError(HAException exp) {
		// The error code goes into the message; the exception's stack trace goes into the log.
		LOG.log(Level.SEVERE, "HA error :: " + exp.getErrorCode(), exp);
	}

	@Override
	public void handleReplicationError(int errorCode, String replicationType, String message, boolean isPeerError) {
		// Here errorCode is a plain int from replication, not an HAErrorCode.
		LOG.log(Level.SEVERE, "Replication of [ {0} ] failed with code [ {1} ] : {2} (peer error : {3})", new Object[] { replicationType, errorCode, message, isPeerError });
	}
}
