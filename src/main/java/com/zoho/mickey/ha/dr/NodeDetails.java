/*
 * Immutable node credential and location details whose implementation AutoValue generates.
 * builder() starts with useCredentials set to false, and the custom build() validates the fields
 * before delegating to the generated autoBuild.
 */
package com.zoho.mickey.ha.dr;

import com.google.auto.value.AutoValue;
import com.zoho.toolkit.commons.OSUtil;
import com.zoho.toolkit.commons.internal.Nullable;

@AutoValue
public abstract class NodeDetails 
{
	public abstract boolean useCredentials();
	public abstract @Nullable String username();
	/**
	 * The password is held as a char array and may be null.
	 */
	public abstract @Nullable char[] password();
	public abstract @Nullable String installationDir();
	public abstract @Nullable String shareName();
	
	public abstract Builder toBuilder();

	public static Builder builder()
	{
		return new AutoValue_NodeDetails.Builder().useCredentials(false);
	}
	@AutoValue.Builder
	public abstract static class Builder
	{
		public abstract Builder useCredentials(boolean useCredentials);
		/**
		 * These package-private getters let build() read the values set so far before the object
		 * is created.
		 */
		abstract boolean useCredentials();
		
		public abstract Builder username(String username);
		abstract String username();
		
		public abstract Builder password(char[] password);
		abstract char[] password();
		
		public abstract Builder shareName(String shareName);
		abstract String shareName();
		
		/**
		 * There is no getter for installationDir because build() does not validate it.
		 */
		public abstract Builder installationDir(String installationDir);

		abstract NodeDetails autoBuild();
		
		public NodeDetails build()
		{
			// On Windows with useCredentials true, username, password and shareName must each be
			// set, and the first missing one in that order is reported. On other systems, or with
			// useCredentials false, nulls are accepted.
			if(OSUtil.isWindows() && useCredentials())
			{
				if(username() == null)
				{
					throw new IllegalArgumentException("Username is not provided when use credentials is true.");
				}
				if(password() == null)
				{
					throw new IllegalArgumentException("Password is not provided when use credentials is true.");
				}
				if(shareName() == null)
				{
					throw new IllegalArgumentException("ShareName is not provided when use credentials is true.");
				}
			}
			return autoBuild();
		}
		
	}
	
}
