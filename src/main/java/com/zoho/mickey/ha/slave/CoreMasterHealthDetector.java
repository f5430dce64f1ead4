package com.zoho.mickey.ha.slave;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.HAConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells whether the master of the HA pair is down from its heartbeat: the master increments the
 * COUNTER of its FOSNodeDetails row every update interval. The master is down when its row is
 * missing or marked "down", or when the counter does not move for the configured number of polls.
 */
public class CoreMasterHealthDetector {

	private static final Logger LOG = Logger.getLogger(CoreMasterHealthDetector.class.getName());

	private HAConfig haConfig;

	public void initialize(HAConfig haConfig) {
		this.haConfig = haConfig;
	}

	/**
	 * Polls the master's counter every two update intervals. With returnOnAlive the check ends,
	 * reporting the master up, at the first counter change; otherwise it goes on until the counter
	 * has stood still in the configured number of polls.
	 *
	 * @return true when the master is down.
	 */
	public boolean checkMasterStatus(String masterIP, boolean returnOnAlive) throws DataAccessException, InterruptedException {
		// Example: an update interval of 5 seconds gives 10,000 ms between polls.
		long pollMillis = haConfig.updateCounterInterval() * 2 * 1000L;
		// Long.MAX_VALUE marks that there is no reading yet, so the first poll is neither a change
		// nor a failure.
		long previousCounter = Long.MAX_VALUE;
		int failures = 0;
		// When the retry count is 0 or less, no poll runs and the master counts as down.
		while (failures < haConfig.pollFailureRetryCount()) {
			DataObject dataObject = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), masterIP, QueryConstants.EQUAL));
			Row row = dataObject.getRow("FOSNodeDetails");
			// A missing row, a null STATUS, or "down" reports the master down at once, without
			// waiting.
			if (row == null || row.get("STATUS") == null || "down".equals(row.get("STATUS"))) {
				LOG.log(Level.INFO, "{0} status is down or its entry is missing.", masterIP);
				return true;
			}
			long counter = row.getLong("COUNTER");
			// Only an increase counts as alive; an equal or smaller counter counts as a failure.
			if (counter > previousCounter) {
				if (returnOnAlive) {
					return false;
				}
				// A change resets the count, so only consecutive stalls add up.
				failures = 0;
			} else if (previousCounter != Long.MAX_VALUE) {
				failures++;
				LOG.log(Level.WARNING, "{0} counter not incremented. Retrying after {1} ms.", new Object[] { masterIP, pollMillis });
			}
			previousCounter = counter;
			// The sleep also follows the last poll. With the defaults, a stalled master is
			// declared down after 4 readings and about 40 seconds.
			Thread.sleep(pollMillis);
		}
		LOG.log(Level.SEVERE, "{0} counter has not been updated for {1} polls, hence it is assumed to be down.", new Object[] { masterIP, failures });
		return true;
	}
}
