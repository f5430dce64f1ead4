// Stand-in for the task engine's error of a failed task run.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }
}
