// Stand-in for the task engine's context of one task run; the tasks here use nothing of it.
package com.adventnet.taskengine;

public interface TaskContext {
}
