package com.zoho.mickey.ha.dr;

import java.util.Set;

/**
 * Used to detect if the DC is completely down or not.
 */
public interface DCHealthDetector {

	/**
	 * Gets passed with the appropriate inetAddresses to query for the DC status.
	 *
	 * @param inetAddresses the inet addresses
	 * @return true if the DC is down.
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	boolean isDCDown(Set<String> inetAddresses) throws IllegalArgumentException;

	/**
	 * Method to initialize the implementation with various implementation specific parameters.
	 *
	 * @param drConfig the DR configuration
	 */
	void initialize(DRConfig drConfig) throws IllegalArgumentException;
	
	/**
	 * Returns the alias name given to this detector.
	 * @return the alias name.
	 */
	String getName();
}
