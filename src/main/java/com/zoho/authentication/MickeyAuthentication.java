/*
 * Reports this authentication component's identity, version and dependency versions to the
 * versioning framework, with version ordering done by SemVer.
 */
package com.zoho.authentication;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.SemVer;

public class MickeyAuthentication implements Component{

	public String name() {
		return "MickeyAuthentication";
	}

	public String version() {
		return "1.7.0";
	}

	public PatchType getPatchType(String version) {
		// Compares this component's own version against the given one and lets PatchType map that
		// comparison result.
		return PatchType.getType( new SemVer(version()).compareTo( new SemVer( version ) ));
	}

	public String description() {
		return "Mickey Authentication";
	}
	
	public String[] componentType() {
		return new String[]{};
	}

	@Override
	public int compare(String version1, String version2) {
		return new SemVer(version1).compareTo(new SemVer(version2));
	}

	public String[][] dependencies() {
		// Each row pairs a dependency name with its required version.
		return new String[][] {
			{"Versioning","1.0.0"},
			{"AdventNetMickeyLite",MICKEYLITE_VERSION}
		};
	}
    public static final String MICKEYLITE_VERSION = "4344";
}
