package com.zoho.mickey.ha;

import com.adventnet.persistence.internal.AppResources;

import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings of the HA conf (conf/ha.conf): this node's address ("ipaddr", else the first
 * non-loopback IPv4 address other than "publicIP.ipaddr"), the replication conf ("repl.conf",
 * relative to SERVER_HOME, else the HA conf itself), the heartbeat poll settings, whether the
 * Patch directory sync after a PPM is skipped ("ignore.patch.sync") and the WAL, in GB, kept for
 * a stopped standby before its replication slot is dropped ("max.wal.keep.size"). The peer's
 * address is looked up later from the database and set here.
 */
public class HAConfig {

	private String ipaddr;
	private String replConf;
	/**
	 * Stays null until setPeerIP is called.
	 */
	private String peerIP;
	private boolean ignorePatchSync;
	private long maxWalKeepSize;
	private int updateCounterInterval;
	private int pollFailureRetryCount;

	public void initialize(Properties props) {
		ipaddr = props.getProperty("ipaddr");
		if (ipaddr == null) {
			// Used only when "ipaddr" is absent; the "publicIP.ipaddr" address is excluded from
			// the choice.
			ipaddr = HAUtil.getIPAddr(props.getProperty("publicIP.ipaddr"));
		}
		if (ipaddr == null) {
			// Without a usable address, initialization fails and no later setting is read.
			throw new IllegalStateException("IP Address has not been initialized properly");
		}
		// Example: "conf/repl.conf" resolves to SERVER_HOME/conf/repl.conf.
		replConf = props.getProperty("repl.conf") == null ? HAHelper.haConfFile().toString() : Paths.get(AppResources.SERVER_HOME, props.getProperty("repl.conf")).toString();
		ignorePatchSync = Boolean.parseBoolean(props.getProperty("ignore.patch.sync", "false"));
		// Defaults to 10 GB. A non-numeric value here or below throws NumberFormatException.
		maxWalKeepSize = Long.parseLong(props.getProperty("max.wal.keep.size", "10"));
		// Defaults are 5 seconds and 3 polls, so the master check polls every 10 seconds.
		updateCounterInterval = Integer.parseInt(props.getProperty("updatecounter.interval", "5"));
		pollFailureRetryCount = Integer.parseInt(props.getProperty("updatecounter.failureRetryCount", "3"));
	}

	public String ipaddr() {
		return ipaddr;
	}

	public String replConf() {
		return replConf;
	}

	public String getPeerIP() {
		return peerIP;
	}

	public void setPeerIP(String peerIP) {
		this.peerIP = peerIP;
	}

	public boolean isIgnorePatchSync() {
		return ignorePatchSync;
	}

	public long getMaxWalKeepSize() {
		return maxWalKeepSize;
	}

	/**
	 * Seconds between two heartbeat counter updates of a node.
	 */
	public int updateCounterInterval() {
		return updateCounterInterval;
	}

	/**
	 * Polls without a counter change after which a node counts as down.
	 */
	public int pollFailureRetryCount() {
		return pollFailureRetryCount;
	}
}
