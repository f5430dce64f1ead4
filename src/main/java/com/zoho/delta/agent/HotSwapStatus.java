/*
 * Three states naming how far a hot-swap went: partial, skipped or completed.
 */
package com.zoho.delta.agent;

enum HotSwapStatus {
	PARTIAL,
	SKIPPED,
	COMPLETED
}
