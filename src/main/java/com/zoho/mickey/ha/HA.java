package com.zoho.mickey.ha;

/**
 * Roles of a node in an HA pair: the MASTER serves the application, the SLAVE stands by.
 */
public interface HA {

	/**
	 * HAImpl.getCurrentMode returns these names as strings.
	 */
	enum Mode {
		MASTER,
		SLAVE
	}
}
