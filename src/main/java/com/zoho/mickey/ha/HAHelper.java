package com.zoho.mickey.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tells which kind of high availability the installation runs. Application HA is on when
 * conf/HA/module-startstop-processors.xml lists the "HA" processor; database HA is on when the HA
 * conf sets "db.ha.enabled" to true.
 */
public class HAHelper {

	private static final Logger LOG = Logger.getLogger(HAHelper.class.getName());

	public static boolean isHAEnabled() {
		Path processorsXml = Paths.get(AppResources.SERVER_HOME, "conf", "HA", "module-startstop-processors.xml");
		if (!processorsXml.toFile().exists()) {
			return false;
		}
		try {
			NodeList processors = SecurityUtil.createDocumentBuilder(true, false, null).parse(processorsXml.toFile()).getDocumentElement().getElementsByTagName("ModuleStartStopProcessor");
			for (int i = 0; i < processors.getLength(); i++) {
				if ("HA".equals(((Element) processors.item(i)).getAttribute("PROCESSOR_NAME"))) {
					return true;
				}
			}
		} catch (Exception exception) {
			LOG.log(Level.SEVERE, "Exception occurred while reading " + processorsXml, exception);
		}
		return false;
	}

	public static boolean isDataBaseHAEnabled() {
		String confFile = PersistenceInitializer.getConfigurationValue("ha.conf.file") != null
				? AppResources.SERVER_HOME + File.separator + PersistenceInitializer.getConfigurationValue("ha.conf.file")
				: AppResources.SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf";
		if (!new File(confFile).exists()) {
			return false;
		}
		try {
			return Boolean.parseBoolean(FileUtils.readPropertyFile(new File(confFile)).getProperty("db.ha.enabled", "false"));
		} catch (Exception exception) {
			LOG.log(Level.SEVERE, "Exception occurred while reading " + confFile, exception);
			return false;
		}
	}
}
