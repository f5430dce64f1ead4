package com.zoho.mickey.ha.examples;

import com.adventnet.mfw.VersionHandler;

/**
 * The host product's build number, named as VersionHandler in conf/persistence-configurations.xml:
 * the "product.build.number" system property, 100 when it is not set.
 */
public class ExampleVersionHandler implements VersionHandler {

	@Override
	public long getCurrentBuildNumber() {
		// Long.getLong gives the default both when the property is unset and when it is not a
		// number.
		return Long.getLong("product.build.number", 100);
	}
}
