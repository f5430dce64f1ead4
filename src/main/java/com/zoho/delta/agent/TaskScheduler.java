package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the patch installer task at the install time, or first as a reminder one reminder period
 * earlier. The last one built is the current scheduler (getInstance). A TimerTask runs only once, so
 * each schedule hands the installer task to the timer in a fresh TimerTask; the installer task itself
 * schedules again after a reminder.
 */
public class TaskScheduler {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    private static TaskScheduler taskScheduler;

    private final LocalDateTime minPatchValidity;
    private final PatchInstallerTask patchInstallerTask;
    private long reminderPeriodicity;
    private Timer timer;
    private LocalDateTime currentPatchApplyTime;
    private boolean scheduledWithReminder;

    /**
     * @param reminderPeriodicity how long before the install time the reminder runs, in milliseconds
     */
    public TaskScheduler(LocalDateTime minPatchValidity, long reminderPeriodicity, PatchInstallerTask patchInstallerTask) {
        this.minPatchValidity = minPatchValidity;
        this.reminderPeriodicity = reminderPeriodicity;
        this.patchInstallerTask = patchInstallerTask;
        // The newest scheduler becomes the current one at construction, even before it schedules
        // anything.
        setInstance(this);
    }

    private static synchronized void setInstance(TaskScheduler scheduler) {
        taskScheduler = scheduler;
    }

    public static synchronized TaskScheduler getInstance() {
        return taskScheduler;
    }

    /**
     * Replaces any pending run with one for the given install time; with a reminder, the run happens
     * one reminder period before it.
     */
    public synchronized void schedule(LocalDateTime patchApplyTime, boolean withReminder) {
        // A cancelled Timer cannot take new tasks, so each schedule builds a new Timer after
        // cancelling the old one.
        if (timer != null) {
            timer.cancel();
        }
        // A daemon thread, so a pending run does not keep the JVM alive.
        timer = new Timer("DeltaAgentPatchInstaller", true);
        currentPatchApplyTime = patchApplyTime;
        scheduledWithReminder = withReminder;
        // Example: install time 10:00 and a reminder period of 3,600,000 ms give a run at 09:00.
        LocalDateTime runTime = withReminder ? patchApplyTime.minus(reminderPeriodicity, ChronoUnit.MILLIS) : patchApplyTime;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                patchInstallerTask.run();
            }
        }, Date.from(runTime.atZone(ZoneId.systemDefault()).toInstant()));
        LOGGER.log(Level.INFO, "Patch installer task {0} scheduled at {1}.", new Object[]{withReminder ? "reminder" : "installation", runTime});
    }

    /**
     * Cancels the pending run; the install time is then unset.
     */
    public synchronized void shutDownTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // After shutdown getCurrentPatchApplyTime returns null and isScheduledWithReminder returns
        // false.
        currentPatchApplyTime = null;
        scheduledWithReminder = false;
    }

    public synchronized boolean isScheduledWithReminder() {
        return scheduledWithReminder;
    }

    public synchronized long getReminderPeriodicity() {
        return reminderPeriodicity;
    }

    /**
     * Takes effect from the next schedule.
     */
    public synchronized void updateReminderPeriodicity(long reminderPeriodicity) {
        // A run already scheduled keeps its time.
        this.reminderPeriodicity = reminderPeriodicity;
    }

    /**
     * Not synchronized because the field is final.
     */
    public LocalDateTime getMinPatchValidity() {
        return minPatchValidity;
    }

    public synchronized LocalDateTime getCurrentPatchApplyTime() {
        return currentPatchApplyTime;
    }
}
