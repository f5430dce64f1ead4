/*
 * On a startup message, stores this node's HTTP port and protocol as HADRNodeProperties rows keyed
 * HTTP_PORT and HTTP_PROTOCOL, so peers can load them through HttpHealthMonitor.setHttpDetails.
 * The values come from the system properties port.check and connect.protocol, and nothing is
 * written when HTTP polling is disabled.
 */
package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpStartupNotificationListener implements MessageListener {

	private static final Logger LOGGER = Logger.getLogger(HttpStartupNotificationListener.class.getName());
	
	public void onMessage(Object message) {
		LOGGER.log(Level.INFO, "Startup notification received. Updating Tomcat port and protocol in DB.");
		try {
			final DRConfig config = DRUtil.getConfig();
			final String ipaddr = config.getIpaddr();
			if(config.isHttpPollEnabled() == false) {
				return;
			}
			final long nodeID = DRUtil.getNodeID(ipaddr);
			final String httpProtocol = System.getProperty("connect.protocol");
			final String httpPort = System.getProperty("port.check");
			// ON_DUPLICATE_PK_UPDATE makes a restart overwrite the node's earlier port and
			// protocol instead of failing on the existing key.
			final InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 2, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
			final Row portRow = new Row("HADRNodeProperties");
			portRow.set("NODE_ID", nodeID);
			portRow.set("KEY", NodeAttributes.HTTP_PORT.name());
			portRow.set("VALUE", httpPort);
			insertQuery.addRow(portRow);
			final Row protocolRow = new Row("HADRNodeProperties");
			protocolRow.set("NODE_ID", nodeID);
			protocolRow.set("KEY", NodeAttributes.HTTP_PROTOCOL.name());
			protocolRow.set("VALUE", httpProtocol);
			insertQuery.addRow(protocolRow);
			DataAccess.add(insertQuery);
			// Runs only after the insert succeeds, and saves the same values in the monitor's
			// static maps so lookups in this process skip the table.
			HttpHealthMonitor.setHttpDetails(ipaddr, httpPort, httpProtocol);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while inserting http properties into DB.");
		}
	}

}
