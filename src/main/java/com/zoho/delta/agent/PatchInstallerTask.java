/*
 * Runs as a timer task that either applies pending patches or, when the scheduler has a reminder,
 * handles the reminder cycle. The whole run holds the shared agent semaphore. On the reminder path
 * it checks the resource site, validates local patches against the remote list, publishes a
 * reminder, and asks getDeferredDate for a new install time before rescheduling through
 * TaskScheduler. Without a reminder it stops the timer, removes the pause touch file and restarts
 * the server through the wrapper. Exceptions are only logged, and the semaphore is released in
 * finally.
 */
package com.zoho.delta.agent;

import com.zoho.delta.wrapper.WrapperAPI;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

//Entry point for patch installation process.
public class PatchInstallerTask extends TimerTask {

	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	@Override
	public final void run(){
		TaskScheduler task = TaskScheduler.getInstance();
		// Read before the semaphore is taken. It is set to false later when no reminder can fire
		// before the new install time, so the final schedule call skips it.
		boolean isReminderEnabled=task.isScheduledWithReminder();
		try{
			// Acquired inside the try so that the release in finally always pairs with it. The
			// call blocks until another holder releases the permit.
			DeltaAgent.SEMAPHORE.acquireUninterruptibly();
			if(isReminderEnabled){

				LocalDateTime minPatchValidity = task.getMinPatchValidity();
				long reminderPeriodicity = task.getReminderPeriodicity();
				// Fallback install time of now plus one reminder period, used whenever no deferred
				// date is accepted. For example, a periodicity of 1800000 ms gives now plus 30
				// minutes.
				LocalDateTime nextExecTimeBeforeReminder = LocalDateTime.now(ZoneId.systemDefault()).plus(reminderPeriodicity, ChronoUnit.MILLIS);
				String resourceUrl = DeltaAgentUtil.getResourceUrl();
				String productName = DeltaAgentUtil.getProductName();
				ProxyProperties proxy = DeltaAgentUtil.getProxy(DeltaAgent.getProxyProvider());
				// Validation runs only when the manifest answers a HEAD request with 200.
				// validatePatchReliability throws if a local patch is missing from the remote
				// list, which ends this run in the catch below with nothing rescheduled.
				if(ResourceUtil.isURLAccessible(resourceUrl + "/" + "product.manifest",proxy)){
					String location = ResourceUtil.getProductLocation(resourceUrl,productName, proxy);
					OrderedProperties props = DeltaAgentUtil.loadProperties(false);
					Map<String,String> agentManifestProperties = DeltaAgentUtil.getAgentManifestProperties(props);
					List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl,agentManifestProperties,location,productName, proxy);
					PatchUpdaterUtil.validatePatchReliability(patchInfoList);
				}
				else{
					// An unreachable site is only reported; the reminder below is still published
					// and the task still rescheduled.
					String message = "Resource site is not reachable at a moment.";
					PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
					LOGGER.log(Level.SEVERE, message);
					patchStatus.setMessage(message);
					DeltaAgentUtil.publish(patchStatus);
				}
				PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION);
				patchStatus.setMessage("Reminder: The patch will be applied at the scheduled time. However, scheduled time can be deferred at this point.");
				patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
				DeltaAgentUtil.publish(patchStatus);
				// The base implementation returns null, so unless a subclass supplies a date, the
				// branch below reschedules at the fallback time with no reminder.
				LocalDateTime nextExecTimeAfterReminder = getDeferredDate(minPatchValidity,DeltaAgentUtil.simpleDateFormat);
				final String deferString = "Patch installation defer time is not specified after invoking reminder. "
						+ "The patch will be applied as scheduled earlier at {0} with no further reminder.";
				if(nextExecTimeAfterReminder == null){
					LOGGER.log(Level.INFO, deferString, nextExecTimeBeforeReminder);
					task.schedule(nextExecTimeBeforeReminder,false);
					return ;
				}
				// Asks again while the chosen time is already past or later than the earliest
				// patch validity, publishing SCHEDULE_DATE_AHEAD for each rejection. The loop ends
				// on an acceptable date or on null.
				do{
					final LocalDateTime dateNow  = LocalDateTime.now(ZoneId.systemDefault());
					patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
					patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
					if(dateNow.isAfter(nextExecTimeAfterReminder)){
						//ppm's will be not be applied > current date. Greedy re try
						patchStatus.setMessage("The patch installation time should be strictly later than the current time.");
						DeltaAgentUtil.publish(patchStatus);
						nextExecTimeAfterReminder = getDeferredDate(minPatchValidity,DeltaAgentUtil.simpleDateFormat);
					}
					else if(minPatchValidity != null && nextExecTimeAfterReminder.isAfter(minPatchValidity)){
						//ppm's will be not be applied > current date and patch expiration date. Greedy re try
						patchStatus.setMessage("One of the ppm(s) have patch validity shorter than the scheduled time.");
						DeltaAgentUtil.publish(patchStatus);
						nextExecTimeAfterReminder = getDeferredDate(minPatchValidity,DeltaAgentUtil.simpleDateFormat);
					}
				}
				while(nextExecTimeAfterReminder != null && LocalDateTime.now(ZoneId.systemDefault())
						.isAfter(nextExecTimeAfterReminder) || (minPatchValidity != null && nextExecTimeAfterReminder != null
						&& nextExecTimeAfterReminder.isAfter(minPatchValidity)));
				if(nextExecTimeAfterReminder==null){
					LOGGER.log(Level.INFO, deferString, nextExecTimeBeforeReminder);
					task.schedule(nextExecTimeBeforeReminder,false);
					return ;
				}
				else {
					LOGGER.log(Level.INFO, "Current patch installation time after invoking reminder : {0}. ", nextExecTimeAfterReminder);
				}

				patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_RESCHEDULED);
				// If the new time is no further away than one reminder period, no reminder could
				// fire before it. For example, with a 30-minute period and an install 20 minutes
				// away, 20 <= 30, so the reminder is skipped.
				if (ChronoUnit.MINUTES.between(LocalDateTime.now(ZoneId.systemDefault()), nextExecTimeAfterReminder) <= TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity)) {
					LOGGER.log(Level.INFO, "Skipping reminder task as the reminder is already elapsed.");
					patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at " + nextExecTimeAfterReminder.toString()
							+ " and the reminder will be skipped.");
					isReminderEnabled = false;
				} else {
					patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at " + nextExecTimeAfterReminder.toString()
							+ " and the next reminder will be intimated " + TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity) + " minutes " + "prior to patch installer task.");
				}
				patchStatus.setScheduledTime(nextExecTimeAfterReminder);
				DeltaAgentUtil.publish(patchStatus);
				// The reminder flag decides whether the scheduler runs another reminder cycle
				// before installing.
				task.schedule(nextExecTimeAfterReminder,isReminderEnabled);
			}
			else{
				LOGGER.log(Level.INFO, "Going to clear the SchedulerTask entries........");
				// Reached when this run is the installation itself rather than a reminder.
				applyPPM();
			}
		}
		catch(Exception e){
			// Also catches the abort exception from validatePatchReliability, so a failed run is
			// logged and never rethrown from the timer thread.
			LOGGER.log(Level.SEVERE, e.getMessage(), e );
		}
		finally {
			DeltaAgent.SEMAPHORE.release();
		}
	}

	//Restart the server after shutting down the timer task.
	void applyPPM(){
		TaskScheduler task = TaskScheduler.getInstance();
		if(task!=null){
			// The timer is stopped before the restart so that no scheduled run fires while the
			// server goes down.
			task.shutDownTimer();
		}
		LOGGER.log(Level.INFO, "Going to restart the server.");
		File restartTouchFile = Paths.get(DeltaAgentUtil.server_home,"patches","pause_agent_patching").toFile() ;

		if(restartTouchFile.exists()) {
			// The logged value is the boolean result of delete, so a failed removal shows as
			// false.
			LOGGER.log(Level.INFO, "Deleting restart touch file to restrict apply of patches during server restart :: {0}", restartTouchFile.delete());
		}

		PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_STARTED);
		patchStatus.setMessage("Patch installation is about to start");
		DeltaAgentUtil.publish(patchStatus);
		// The restart comes last so that the started status is published before the server goes
		// down.
		WrapperAPI.getInstance().restart();
	}

	//Overridden to supply the deferred installation time; null keeps the earlier schedule.
	protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat){
		// Null means the earlier schedule is kept, as handled in run.
		return null;
	}
}
