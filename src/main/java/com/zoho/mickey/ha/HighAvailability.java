/*
 * Reports this component's name, version and dependency for version checks against other builds.
 */
package com.zoho.mickey.ha;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.SemVer;

public class HighAvailability implements Component
{
	public String name()
	{
		return "HighAvailability";
	}
	
	public String version()
	{
		return "1.10.0";
	}
	
	public PatchType getPatchType(String version)
	{
		// Compares its own version with the given one, and PatchType maps the comparison result to
		// a patch kind.
		return PatchType.getType(new SemVer(version()).compareTo(new SemVer(version)));
	}
	
	@Override
	public int compare(String version1, String version2)
	{
		return new SemVer(version1).compareTo(new SemVer(version2));
	}
	
	public String[][] dependencies()
	{
		return new String[][]
				{
					{
						 "AdventNetMickeyLite", "4281"  
					}
				};
	}
}
