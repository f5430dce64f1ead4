package com.zoho.mickey.ha.db;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Replication state of the database HA pair, published on "HATopic": whether the standby is
 * streaming, the WAL in bytes it still has to receive, and the bytes left before that exceeds the
 * configured limit (-1 when unknown).
 */
@Builder
@Getter
@ToString
public class DataBaseHAStatus {

	private final boolean isPeerServerRunning;
	/**
	 * Boxed values, so a builder that never sets them leaves null.
	 */
	private final Long currentWALDiff;
	private final Long maxWALSizeLeft;
}
