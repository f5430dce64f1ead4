/*
 * Holds the error code, and optionally the PPM file, for status messages published on HATopic.
 * ppmFile stays null with the one-argument constructor.
 */
package com.zoho.mickey.ha.delta;

import com.zoho.mickey.ha.HAErrorCode;

import java.io.File;

public class DeltaAgentHAStatus {
	private File ppmFile;
	private HAErrorCode haErrorCode;
	
	public DeltaAgentHAStatus(HAErrorCode haErrorCode) {
		this.haErrorCode = haErrorCode;
	}
	public File getPpmFile() {
		return ppmFile;
	}
	public HAErrorCode getHaErrorCode() {
		return haErrorCode;
	}
	public DeltaAgentHAStatus(File ppmFile, HAErrorCode haErrorCode) {
		super();
		this.ppmFile = ppmFile;
		this.haErrorCode = haErrorCode;
	}
	
}
