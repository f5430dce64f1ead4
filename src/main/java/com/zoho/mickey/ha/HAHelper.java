package com.zoho.mickey.ha;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.dr.DRConfig;

import java.io.File;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells which kind of high availability the installation runs. Application HA is on when
 * module-startstop-processors.xml lists the "HA" processor, read as DRConfig reads it; database HA
 * is on when the HA conf sets "db.ha.enabled" to true.
 */
public class HAHelper {

	private static final Logger LOG = Logger.getLogger(HAHelper.class.getName());

	public static boolean isHAEnabled() {
		try {
			return DRConfig.hasEntryInModuleStartStopProcessor("HA");
		} catch (Exception exception) {
			// Any failure to read the file counts as HA off.
			LOG.log(Level.SEVERE, "Exception occurred while reading module-startstop-processors.xml", exception);
			return false;
		}
	}

	/**
	 * The HA conf: the "ha.conf.file" setting relative to SERVER_HOME, else SERVER_HOME/conf/ha.conf.
	 */
	public static File haConfFile() {
		String configured = PersistenceInitializer.getConfigurationValue("ha.conf.file");
		// With no "ha.conf.file" setting, this is SERVER_HOME/conf/ha.conf.
		return Paths.get(AppResources.SERVER_HOME, configured != null ? configured : Paths.get("conf", "ha.conf").toString()).toFile();
	}

	public static boolean isDataBaseHAEnabled() {
		File confFile = haConfFile();
		// A missing conf means database HA is off, and nothing is logged.
		if (!confFile.exists()) {
			return false;
		}
		try {
			// Only "true", in any case, enables database HA; an unreadable file disables it.
			return Boolean.parseBoolean(FileUtils.readPropertyFile(confFile).getProperty("db.ha.enabled", "false"));
		} catch (Exception exception) {
			LOG.log(Level.SEVERE, "Exception occurred while reading " + confFile, exception);
			return false;
		}
	}
}
