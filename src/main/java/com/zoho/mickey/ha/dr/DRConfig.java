/*
 * Loads and holds the settings that drive disaster recovery between two data centers. initialize
 * must run first: it chooses HA or FOS from the module start/stop processor XML and reads the
 * matching conf file, plus an optional repl.conf and ha-dr.conf. It then works out this node's IP,
 * parses the poll, retry and takeover settings, and creates the version handler, an optional
 * message listener and the error handler. initializeNodeDetails then fills the DC1/DC2 node maps
 * and virtual IPs from the HADRNodes table and finds this node's ID by matching its IP. It relies
 * on the maps and ipaddr that initialize sets up.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.conf.tree.ConfTree;
import com.zoho.conf.tree.ConfTreeBuilder;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.HAErrorHandler;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DRConfig {
	private static final Logger LOG = Logger.getLogger(DRConfig.class.getName());
	/**
	 * This node's IPv4 address, taken from the conf key "ipaddr" or else from a scan of the
	 * network interfaces; node rows are matched against it.
	 */
	private String ipaddr;
	/**
	 * Stays 0 until a HADRNodes row or an addServerInDC1/2 call carries an IP equal to ipaddr.
	 */
	private long nodeID;
	private String mode;
	private int pollFailureRetryCount;
	/**
	 * Product of updateCounterInterval and ratioOfPollIntervaltoUpdateCounter, worked out once in
	 * initialize.
	 */
	private int totalPollTime;
	/**
	 * Node ID to IP for DC1; dc2Servers holds the same for DC2.
	 */
	private Map<Long, String> dc1Servers;
	private Map<Long, String> dc2Servers;
	private InetAddress dc1VirtualIP;
	private InetAddress dc2VirtualIP;
	private int dbFailureRetryCount;
	private int dbRetryInterval;
	private int updateCounterInterval;
	private int ratioOfPollIntervaltoUpdateCounter;
	private VersionHandler versionHandler = null;
	private boolean isPreferredMasterEnabled;
	private boolean isReplicationEnabled;
	private boolean ignoreFailureOnTakeover;
	private int scheduledelay;
	private boolean isHA;
	private File confFile;
	private Properties replProps;
	private boolean isHttpPollEnabled;
	private boolean isPublicIPEnabled;
	private String dcHealthDetectors;
	private String drMessageListener;
	private int takeOverInterval;
	private HAErrorHandler errorHandler;
	
	/**
	 * Identifies the data center a node entry belongs to.
	 */
	public enum DataCenterIdentifier {

		/** The dc 1. */
		DC1,
		/** The dc 2. */
		DC2,
		/** The DC1 Virtual IP */
		DC1_VIRTUAL,
		/** The DC2 Virtual IP */
		DC2_VIRTUAL;

	}
	
	/**
	 * Reads the HA/FOS, replication and DR configuration.
	 *
	 * @throws Exception the exception
	 */
	public void initialize() throws Exception {
		// The maps are created only here, so initializeNodeDetails and addServerInDC1/2 need
		// initialize to have run first.
		dc1Servers = new HashMap<>();
		dc2Servers = new HashMap<>();
		// The result picks the conf file to read: ha.conf for HA, otherwise fos.conf, each of
		// which can be overridden by a path relative to the server home.
		isHA = hasEntryInModuleStartStopProcessor("HA");
		String server_home = AppResources.SERVER_HOME;

		if (isHA) {
			confFile = new File( ( ( PersistenceInitializer.getConfigurationValue("ha.conf.file") != null ) ?
			          server_home+File.separator+PersistenceInitializer.getConfigurationValue("ha.conf.file") : server_home+File.separator+
			          "conf"+File.separator+"ha.conf") );
		} else {
			confFile = new File( ( ( PersistenceInitializer.getConfigurationValue("fos.conf.file") != null ) ?
					server_home+File.separator+PersistenceInitializer.getConfigurationValue("fos.conf.file") : server_home+File.separator+
					"conf"+File.separator+"fos.conf") );
		}
		Properties haProps = FileUtils.readPropertyFile(confFile);
		// The mode defaults to NEUTRAL and is upper-cased with an English locale, so "neutral"
		// also counts as neutral; any other value turns preferred master on.
		mode = haProps.getProperty("mode", "NEUTRAL").toUpperCase(Locale.ENGLISH);
		isPreferredMasterEnabled = ! mode.equals("NEUTRAL");
		
		File replConfFile;
		// Replication properties come from the main conf file unless repl.conf names another file
		// under the server home.
		if (haProps.getProperty("repl.conf") == null) {
			replConfFile = confFile;
		}else {
			replConfFile = Paths.get(AppResources.SERVER_HOME, haProps.getProperty("repl.conf")).toFile();
		}
		replProps = FileUtils.readPropertyFile(replConfFile);
		
		File drConfFile = Paths.get(server_home, "conf", "ha-dr.conf").toFile();
		ConfTree confTree;
		// ha-dr.conf is added as a second source only when it exists; otherwise only the main conf
		// is read.
		if (drConfFile.exists()) {
			confTree = ConfTreeBuilder.confTree().fromConfFile(confFile.getPath()).fromConfFile(drConfFile.getPath()).build();
		} else {
			confTree = ConfTreeBuilder.confTree().fromConfFile(confFile.getPath()).build();
		}

		isPublicIPEnabled = Boolean.parseBoolean(confTree.get("publicIP.enabled", "false"));
		
		// If publicIP.ipaddr is absent, InetAddress.getByName(null) gives the loopback address,
		// which getIPAddr already skips.
		InetAddress publicIP = InetAddress.getByName(confTree.get("publicIP.ipaddr"));
		
		// getIPAddr is an argument, so the interface scan runs, and can throw, even when "ipaddr"
		// is configured.
		ipaddr = confTree.get("ipaddr", getIPAddr(publicIP.getHostAddress()));
		
		// ipaddr ends up null only when it is not configured and the scan found no non-loopback
		// IPv4 address.
		if(ipaddr == null)
			throw new IllegalStateException("IP Address has not been initialized properly");
		
		isHttpPollEnabled = Boolean.parseBoolean(confTree.get("http.poll.enabled", "true"));
		dbFailureRetryCount = Integer.parseInt(confTree.get("dbfailure.retrycount", "2"));
		dbRetryInterval = Integer.parseInt(confTree.get("dbfailure.retryinterval", "10"));
		updateCounterInterval = Integer.parseInt(confTree.get("updatecounter.interval", "5"));
		ratioOfPollIntervaltoUpdateCounter = Integer.parseInt(confTree.get("ratioOfPollIntervaltoUpdateCounter", "2"));
		pollFailureRetryCount = Integer.parseInt(confTree.get("updatecounter.failureRetryCount", "3"));
		// With the defaults, 5 * 2 gives 10.
		totalPollTime = updateCounterInterval*ratioOfPollIntervaltoUpdateCounter;
		
		initializeVersionHandler();
		
		dcHealthDetectors = confTree.get("dc.detectorlist", "");
		drMessageListener = confTree.get("dr.message.listener");
		if(drMessageListener != null) {
			// The listener class is loaded through the context class loader and subscribed to
			// DisasterRecoveryTopic.
			MessageListener messageListener = (MessageListener) Thread.currentThread().getContextClassLoader().
			        loadClass(drMessageListener).newInstance();
			Messenger.subscribe("DisasterRecoveryTopic", messageListener, true, null);
		}
		
		isReplicationEnabled = Boolean.parseBoolean(confTree.get("dr.repl.enabled", "true"));
		scheduledelay = Integer.parseInt(confTree.get("dr.repl.schedule.delay", "2"));
		ignoreFailureOnTakeover = Boolean.parseBoolean(confTree.get("dr.repl.ignore.failure.on.takeover", "true"));
		takeOverInterval = Integer.parseInt(confTree.get("dr.takeover.interval", "30"));
		// Uses com.zoho.mickey.ha.DefaultErrorHandler unless ha.errorhandler names another class.
		errorHandler = (HAErrorHandler) Thread.currentThread().getContextClassLoader().
				loadClass(confTree.get("ha.errorhandler",  "com.zoho.mickey.ha.DefaultErrorHandler")).newInstance();
		
	}

	public void initializeNodeDetails() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodes"));
		selectQuery.addSelectColumn(new Column("HADRNodes", "*"));

		// try-with-resources closes the record stream after iteration.
		try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
			recordStream.forEach(record -> {
				// The DC column is compared with the enum constant names; rows with any other
				// value are used only for the nodeID match below.
				if (record.getString("DC").equals(DataCenterIdentifier.DC1.name())) {
					dc1Servers.put(record.getLong("NODE_ID"), record.getString("IP"));
				} else if (record.getString("DC").equals(DataCenterIdentifier.DC2.name())) {
					dc2Servers.put(record.getLong("NODE_ID"), record.getString("IP"));
				} else if (record.getString("DC").equals(DataCenterIdentifier.DC1_VIRTUAL.name())){
					try {
						// The lambda cannot throw checked exceptions, so a lookup failure is
						// wrapped in a RuntimeException, which aborts the whole scan.
						dc1VirtualIP = InetAddress.getByName(record.getString("IP"));
					} catch (UnknownHostException e) {
						throw new RuntimeException("Invalid Virtual IP address has been provided.", e);
					}
				} else if (record.getString("DC").equals(DataCenterIdentifier.DC2_VIRTUAL.name())){
						try {
							dc2VirtualIP = InetAddress.getByName(record.getString("IP"));
						} catch (UnknownHostException e) {
							throw new RuntimeException("Invalid Virtual IP address has been provided.", e);
						}
				}
				// This runs for every row, virtual ones included; if several rows carry this
				// node's IP, the last one processed sets nodeID.
				if (record.getString("IP").equals(ipaddr)) {
					nodeID = record.getLong("NODE_ID");
				}
			});
		}
	}

	/**
	 * Adds the server in DC 1.
	 *
	 * @param nodeID
	 *            the node ID
	 * @param ipaddr
	 *            the ipaddr
	 */
	protected void addServerInDC1(long nodeID, String ipaddr) {
		// Along with recording the node, this adopts nodeID as this node's ID when the IP equals
		// this node's address.
		dc1Servers.put(nodeID, ipaddr);
		if (ipaddr.equals(this.ipaddr)) {
			this.nodeID = nodeID;
		}
	}

	/**
	 * Adds the server in DC 2.
	 *
	 * @param nodeID
	 *            the node ID
	 * @param ipaddr
	 *            the ipaddr
	 */
	protected void addServerInDC2(long nodeID, String ipaddr) {
		dc2Servers.put(nodeID, ipaddr);
		if (ipaddr.equals(this.ipaddr)) {
			this.nodeID = nodeID;
		}
	}

	/**
	 * Gets the other DC's IP address.
	 *
	 * @return the other DC's IP address
	 */
	public Set<String> getOtherDC() {
		// If nodeID is a DC1 key, the DC2 IPs are returned; any other nodeID, including an
		// unmatched 0, gives the DC1 IPs. A new set is returned, so changing it leaves the maps
		// untouched.
		if (dc1Servers.containsKey(nodeID)) {
			return new HashSet<>(dc2Servers.values());
		}
		return new HashSet<>(dc1Servers.values());

	}
	
	/**
	 * Checks if this is DC1.
	 *
	 * @return true, if is DC 1
	 */
	protected boolean isDC1() {
		// This checks by IP value rather than by nodeID, so it works even before a node ID has
		// been matched.
		if (dc1Servers.containsValue(ipaddr)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Initialize version handler.
	 *
	 * @throws Exception the exception
	 */
	private void initializeVersionHandler() throws Exception {
		String versionHandlerClass =
				PersistenceInitializer.getConfigurationValue("VersionHandler");
		// Without a VersionHandler setting, initialize stops here with an
		// IllegalArgumentException.
		if(versionHandlerClass == null) {
			throw new IllegalArgumentException(
					"DCDR will be enabled only if version handler is defined.");
		}
		LOG.log(Level.INFO, "Instantiating version handler provided in ha.conf: {0}", 
				versionHandlerClass);
		// This uses Class.forName, not the context class loader used for the listener and error
		// handler.
		versionHandler = (VersionHandler)(Class.forName(versionHandlerClass).newInstance());
	}
	


	/**
	 * Checks for entry in module startstop processor.
	 *
	 * @param entry the entry
	 * @return true, if successful
	 * @throws SAXException the SAX exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean hasEntryInModuleStartStopProcessor(String entry) throws SAXException, IOException {
		Path module_startstop_processors_xmlPath;
		// Checks conf/HA, then conf/FOS, then conf/Persistence; the first one that exists is used.
		if (Files.exists(Paths.get( AppResources.SERVER_HOME,  "conf", "HA", "module-startstop-processors.xml"))) {
			module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
		} else if (Files.exists(Paths.get( AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml"))) {
			module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "FOS", "module-startstop-processors.xml");
		} else {
			module_startstop_processors_xmlPath = Paths.get(AppResources.SERVER_HOME, "conf", "Persistence", "module-startstop-processors.xml");
		}
		// If none of the three files exists, the processor is treated as absent.
		if ( ! module_startstop_processors_xmlPath.toFile().exists()) {
			return false;
		}
		DocumentBuilder docBuilder = SecurityUtil.createDocumentBuilder(true, false, null);
		Document doc = docBuilder.parse(module_startstop_processors_xmlPath.toFile());
		Element root = doc.getDocumentElement();
		NodeList connList = root.getElementsByTagName("ModuleStartStopProcessor");
		int length = connList.getLength();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Element connectorEl = (Element) connList.item(i);
				// PROCESSOR_NAME must equal the entry exactly, case included; the first match
				// returns true.
				if (connectorEl.getAttribute("PROCESSOR_NAME").equals(entry)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method to get the IP address, if there are multiple networks, the publicIP will be skipped.
	 *
	 * @param publicIP the public IP address to skip
	 * @return IP Address
	 */
	private String getIPAddr(String publicIP) {
		String ipaddr = null;
		try {
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress addr = addresses.nextElement();
					// Every interface is scanned without a break, so the last non-loopback IPv4
					// address that differs from publicIP wins.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) && !addr.getHostAddress().equals(publicIP)) {
						ipaddr = addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure during the scan is logged and rethrown unchecked, which stops
			// initialize.
			LOG.log(Level.SEVERE, e.getMessage());
			throw new RuntimeException("Error in obtaining IP address", e);
		}
		return ipaddr;
	}
	
	/**
	 * Gets the supplied DC health detectors class names as a list.
	 *
	 * @return the list
	 */
	protected List<String> dcHealthDetectors(){
		// Built from the dc.detectorlist string, which initialize defaults to empty.
		return DRUtil.getList(dcHealthDetectors);
	}

    public String getIpaddr() {
		return ipaddr;
	}

	public long getNodeID() {
		return nodeID;
	}

	public String getMode() {
		return mode;
	}

	public int getPollFailureRetryCount() {
		return pollFailureRetryCount;
	}

	public int getTotalPollTime() {
		return totalPollTime;
	}

	/**
	 * Returns the live map, so a caller's changes also affect getOtherDC and isDC1.
	 */
	public Map<Long, String> getDc1Servers() {
		return dc1Servers;
	}

	public Map<Long, String> getDc2Servers() {
		return dc2Servers;
	}

	public InetAddress getDc1VirtualIP() {
		return dc1VirtualIP;
	}

	public InetAddress getDc2VirtualIP() {
		return dc2VirtualIP;
	}

	public int getDbFailureRetryCount() {
		return dbFailureRetryCount;
	}

	public int getDbRetryInterval() {
		return dbRetryInterval;
	}

	public int getUpdateCounterInterval() {
		return updateCounterInterval;
	}

	public int getRatioOfPollIntervaltoUpdateCounter() {
		return ratioOfPollIntervaltoUpdateCounter;
	}

	public VersionHandler getVersionHandler() {
		return versionHandler;
	}

	public boolean isPreferredMasterEnabled() {
		return isPreferredMasterEnabled;
	}

	public boolean isReplicationEnabled() {
		return isReplicationEnabled;
	}

	public boolean isIgnoreFailureOnTakeover() {
		return ignoreFailureOnTakeover;
	}

	public int getScheduledelay() {
		return scheduledelay;
	}

	public boolean isHA() {
		return isHA;
	}

	public File getConfFile() {
		return confFile;
	}

	public Properties getReplProps() {
		return replProps;
	}
	
	public boolean isHttpPollEnabled() {
		return isHttpPollEnabled;
	}

	public boolean isPublicIPEnabled() {
		return isPublicIPEnabled;
	}

	public String getDcHealthDetectors() {
		return dcHealthDetectors;
	}

	public String getDrMessageListener() {
		return drMessageListener;
	}
	
	public int getTakeOverInterval() {
		return takeOverInterval;
	}

	public HAErrorHandler getErrorHandler() {
		return errorHandler;
	}

}
