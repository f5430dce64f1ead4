// Stand-in for the task engine's scheduler service, looked up as the "Scheduler" bean.
package com.adventnet.taskengine;

public interface Scheduler {

    /**
     * Sets the administrative status (3 enabled, 4 disabled) of the schedule's task.
     */
    void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception;
}
