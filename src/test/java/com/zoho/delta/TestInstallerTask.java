package com.zoho.delta;

import com.zoho.delta.agent.PatchInstallerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

/** The product's installer task in the tests: a reminder defers the install to -Dtest.defer.seconds from now. */
public class TestInstallerTask extends PatchInstallerTask {

	@Override
	protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat) {
		String seconds = System.getProperty("test.defer.seconds");
		// Unset gives no deferred date. A value of 3 gives three seconds from now.
		return seconds == null ? null : LocalDateTime.now().plusSeconds(Long.parseLong(seconds));
	}
}
