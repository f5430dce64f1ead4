package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database lookups of the HA pair, kept in FOSNodeDetails (one row per node, keyed by IP).
 */
public class DBUtil {

	private static final Logger LOG = Logger.getLogger(DBUtil.class.getName());

	private static final long RETRY_INTERVAL_MILLIS = 5000L;

	/**
	 * The IP of the other node of the pair, or null when it has no row yet. With
	 * waitTillAvailable the lookup is repeated every 5 seconds until the row is there.
	 */
	public static String getOtherNodeIP(boolean waitTillAvailable) throws InterruptedException, DataAccessException, HAException {
		String ipaddr;
		try {
			// Any failure while reading the HA configuration is reported as PEER_NODE_DOWN.
			ipaddr = HAUtil.getHAConfig().ipaddr();
		} catch (Exception exception) {
			throw new HAException(HAErrorCode.PEER_NODE_DOWN, "HA configuration is not available :: " + exception.getMessage());
		}
		while (true) {
			// Selects every row except this node's. When more than one row matches, the first is
			// returned.
			DataObject dataObject = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.NOT_EQUAL));
			if (!dataObject.isEmpty()) {
				return (String) dataObject.getFirstValue("FOSNodeDetails", "IP");
			}
			if (!waitTillAvailable) {
				return null;
			}
			LOG.log(Level.INFO, "Peer node entry is not present yet. Retrying after {0} ms.", RETRY_INTERVAL_MILLIS);
			// An interrupt ends the wait by throwing InterruptedException.
			Thread.sleep(RETRY_INTERVAL_MILLIS);
		}
	}
}
