/*
 * Checks whether a peer node answers an HTTP status request, retrying at a fixed interval before
 * declaring it down. initialize reads the poll settings from the DR config file. checkHealth looks
 * up the peer's port and protocol in two static maps keyed by IP address. If either is missing, it
 * waits, reloads them from the HADRNodeProperties table, and falls back to http on 8080.
 * doHttpPing builds the URL, adds this node's unique ID as a request header when one exists, and
 * turns the response into a healthy or failed result. checkHealth relies on fields that initialize
 * sets only when HTTP polling is enabled.
 */
package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.clustering.util.HttpMethod;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class HttpHealthMonitor {

	private static final Logger LOG = Logger.getLogger(HttpHealthMonitor.class.getName());
	private String httpPollURI;
	private String hostnameVerifierClassName;
	private String sslSocketFactoryClassName;
	private int httpPollConnTimeout;
	private int httpPollReadTimeout;
	private int httpPollIntervalInSecs;
	private int httpPollRetryCount;
	private DRConfig drConfig;
	/**
	 * Static, so values stored by the startup listener or by an earlier table lookup are seen by
	 * every instance.
	 */
	private static Map<String, String> serverVsPort = new HashMap<>();
	private static Map<String, String> serverVsProtocol = new HashMap<>();

	protected static String getPort(final String ipaddr) {
		return serverVsPort.get(ipaddr);
	}

	protected static String getProtocol(final String ipaddr) {
		return serverVsProtocol.get(ipaddr);
	}

	/**
	 * Leaves every field unset when polling is disabled; otherwise a missing URI throws, and a
	 * non-numeric timeout, interval or retry count makes parseInt throw NumberFormatException.
	 */
	public void initialize(final DRConfig drConfig) throws IOException {
		if(drConfig.isHttpPollEnabled() == false) {
			return;
		}
		this.drConfig = drConfig;
		Properties props = FileUtils.readPropertyFile(drConfig.getConfFile());
		this.httpPollURI = props.getProperty("http.poll.URI");
		if (httpPollURI == null) {
			throw new IllegalArgumentException("The Mandatory property http.poll.URI is not configured or null");
		}
		this.httpPollConnTimeout = Integer.parseInt(props.getProperty("http.poll.conntimeout", "2000"));
		this.httpPollReadTimeout = Integer.parseInt(props.getProperty("http.poll.readtimeout", "2000"));
		this.httpPollIntervalInSecs = Integer.parseInt(props.getProperty("http.poll.interval", "90"));
		this.httpPollRetryCount = Integer.parseInt(props.getProperty("http.poll.retrycount", "3"));

		this.hostnameVerifierClassName = props.getProperty("http.poll.hostnameverifierclass");
		this.sslSocketFactoryClassName = props.getProperty("http.poll.sslsocketfactoryclass");
	}

	public boolean checkHealth(final String ipaddr) throws InterruptedException {
		String httpPort = getPort(ipaddr);
		String httpProtocol = getProtocol(ipaddr);
		if (httpPort == null || httpProtocol == null) {
			// The total poll time is read as seconds here: a value of 30 sleeps 30000 ms before
			// the table is queried.
			Thread.sleep(drConfig.getTotalPollTime() * 1000L);
			setHttpDetails(ipaddr);
			httpPort = getPort(ipaddr);
			httpProtocol = getProtocol(ipaddr);
			// The defaults are not stored in the maps, so the next call for this peer waits and
			// queries the table again.
			if (httpPort == null || httpProtocol == null) {
				httpPort = "8080";
				httpProtocol = "http";
			}
		}

		int consecutiveFailureCount = 0;
		boolean msgStatus = false;
		// With retry count 3 and interval 90, three failed pings separated by two 90-second sleeps
		// end in false, while any success returns true at once; a retry count of 0 or 1 allows a
		// single attempt.
		while (true) {
			if (doHttpPing(ipaddr, httpProtocol, httpPort)) {
				msgStatus = true;
				consecutiveFailureCount = 0;
				break;
			}
			consecutiveFailureCount++;
			if (consecutiveFailureCount >= httpPollRetryCount) {
				LOG.log(Level.SEVERE, "The 'poll_url' is no longer responding.");
				break;
			}
			Thread.sleep(httpPollIntervalInSecs * 1000L);
		}
		return msgStatus;
	}

	protected static void setHttpDetails(final String ipaddr, final String port, final String protocol) {
		serverVsPort.put(ipaddr, port);
		serverVsProtocol.put(ipaddr, protocol);
	}

	/**
	 * Only HTTP_PORT and HTTP_PROTOCOL rows of this node match the IN criteria, and each one found
	 * overwrites its map entry; a key with no row leaves that map unchanged.
	 */
	protected static void setHttpDetails(final String ipaddr) {
		final long nodeID = DRUtil.getNodeID(ipaddr);
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
		selectQuery.addSelectColumn(new Column("HADRNodeProperties", "KEY"));
		selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
		final Criteria nodeCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, QueryConstants.EQUAL);
		final Criteria keyCriteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[]{NodeAttributes.HTTP_PORT.name(), NodeAttributes.HTTP_PROTOCOL.name()}, QueryConstants.IN);
		selectQuery.setCriteria(nodeCriteria.and(keyCriteria));
		try (Stream<Record> recordStream = Records.query(selectQuery).stream();) {
			recordStream.forEach((record) -> {
				if (record.getString("KEY").equals(NodeAttributes.HTTP_PORT.name())) {
					serverVsPort.put(ipaddr, record.getString("VALUE"));
				} else if (record.getString("KEY").equals(NodeAttributes.HTTP_PROTOCOL.name())) {
					serverVsProtocol.put(ipaddr, record.getString("VALUE"));
				}
			});
		}
	}

	/**
	 * Returns false for IO errors other than a read timeout and for 502, 503 or 504, and throws on
	 * any 4xx; every other status, 500 included, counts as healthy.
	 */
	private boolean doHttpPing(final String ipaddr, final String httpProtocol, final String connectorPort) {
		final String url = createURL(httpProtocol, ipaddr, connectorPort, httpPollURI) + "?message=statuscheck";
		final HttpMethod httpMeth = new HttpMethod(url);
		httpMeth.setConnectionTimeout(httpPollConnTimeout);
		httpMeth.setReadTimeout(httpPollReadTimeout);
		httpMeth.setHostnameVerifierClassName(hostnameVerifierClassName);
		httpMeth.setSSLSocketFactory(sslSocketFactoryClassName);
		final String uniqueId = getUniqueID();
		if (uniqueId != null) {
			httpMeth.setRequestHeader(new HashMap<String, String>() {
				{
					put("uniqueID", uniqueId);
				}
			});
		}
		int httpStatus = 0;

		try {
			httpStatus = httpMeth.execute();
		} catch (final IOException exp) {
			// A read timeout is reported as healthy, while connect timeouts and all other IO
			// errors count as a failed ping.
			if (exp instanceof SocketTimeoutException && exp.getMessage().equalsIgnoreCase("read timed out")) {
				LOG.log(Level.WARNING, "Encountered Read timed out exception on statuscheck. Skipping..");
				return true;
			}
			LOG.log(Level.WARNING, "IO ERROR. http_poll request. URL: {0}. Exception: {1}", new Object[]{httpMeth.getURL(), exp.toString()});
			return false;
		}

		if (httpStatus >= 400 && httpStatus < 500) {
			// This RuntimeException is not caught in checkHealth, so a 4xx ends the retry loop and
			// reaches checkHealth's caller.
			throw new RuntimeException("HTTP ERROR [" + httpStatus + "]. http_poll request [" + httpMeth.getURL() + "]. Fix the http_poll url.");
		}
		if (httpStatus == 503 || httpStatus == 502 || httpStatus == 504) {
			LOG.log(Level.WARNING, "HTTP ERROR [{0}]. http_poll request. URL: {1}", new Object[]{httpStatus, httpMeth.getURL()});
			return false;
		}
		return true;
	}

	private String createURL(final String protocol, final String peerIP, final String connectorPort, final String uriPart) {
		final boolean uriStartWithSlash = uriPart.startsWith("/");
		String urlPart = protocol + "://" + peerIP + ":" + connectorPort;
		return uriStartWithSlash ? urlPart + uriPart : urlPart + "/" + uriPart;
	}

	/**
	 * Queried again on every ping; returns the first non-null UNIQUE_ID in FOSNodeDetails, or null
	 * when no row has one, and with several such rows the query order decides which is returned.
	 */
	private String getUniqueID() {
		final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
		selectQuery.addSelectColumn(Column.getColumn("FOSNodeDetails", "UNIQUE_ID"));
		// not equal to null, i.e. UNIQUE_ID is not null
		selectQuery.setCriteria(new Criteria(Column.getColumn("FOSNodeDetails", "UNIQUE_ID"), null, QueryConstants.NOT_EQUAL));
		Record record;
		try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
			record = recordStream.findFirst().orElse(null);
		}
		if (record != null) {
			return record.getString("UNIQUE_ID");
		} else {
			return null;
		}
	}

}
