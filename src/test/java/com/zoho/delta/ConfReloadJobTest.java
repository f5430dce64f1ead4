/*
 * Starts the agent with init.delay=5 and changes its schedule in two ways: through the console's
 * schedule-config command and by editing conf/delta_agent.properties directly. After each change
 * it awaits the agent's log lines, covering a reschedule, a change that leaves the schedule alone,
 * an out-of-range periodicity and a unit with trailing blanks.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A changed schedule in conf/delta_agent.properties reschedules the sync timer. */
class ConfReloadJobTest {

	@Test
	void scheduleChangesRestartTheTimerOtherChangesDoNot() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("reload"); ServerRun run = t.start()) {
			t.conf("delta_agent.properties", "init.delay=5");
			Path conf = t.setup.home.resolve("conf/delta_agent.properties");
			run.call("start");
			Thread.sleep(1000);

			assertEquals("true", run.call("schedule-config hours 6 30"));
			run.await("Going to restart the Delta Agent TimerTask with new schedule.");
			run.await("WatchKey reset status");

			t.conf("delta_agent.properties", "sync.patches=emergency");
			run.await("Resetting sync patches property.");
			run.await("Skipping Delta Agent TimerTask re-schedule as schedule inputs remain unchanged.");

			// The first value "-" is passed on as a null unit, so only the periodicity of 30 and
			// -1 reach updateScheduleConfig.
			assertEquals("false", run.call("schedule-config - 30 -1"), "30 hours is out of range");
			run.await("Skipping schedule periodicity update as the value should be defined between 1 and 24 hours inclusively.");
			// This works only because the call above stored schedule.periodicity=6 in the file.
			// The edit writes the out-of-range 30 there directly, bypassing updateScheduleConfig's
			// check.
			Files.writeString(conf, Files.readString(conf).replace("schedule.periodicity=6", "schedule.periodicity=30"));
			run.await("taking 24 hour as default value");
			run.await("Going to restart the Delta Agent TimerTask with new schedule.");

			// Appends the unit with a trailing blank, which a later line overrides for the earlier
			// value.
			t.conf("delta_agent.properties", "schedule.timeunit=hours ");
			assertEquals("true", run.call("schedule-config - 12 -1"), "the stored unit is compared trimmed");
		}
	}
}
