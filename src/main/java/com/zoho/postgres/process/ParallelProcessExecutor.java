package com.zoho.postgres.process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A fixed number of worker threads running migration tasks side by side.
 */
public class ParallelProcessExecutor implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ParallelProcessExecutor.class.getName());

    private final ExecutorService workers;

    public ParallelProcessExecutor(int workerCount) {
        // The pool threads are not daemons, so the JVM cannot exit until the pool is shut down.
        this.workers = Executors.newFixedThreadPool(workerCount);
    }

    public <T> Future<T> submitTaskForWorker(Callable<T> task) {
        return workers.submit(task);
    }

    /**
     * Takes no more tasks and waits until every submitted one has ended, whether it succeeded or
     * failed; the results stay in the returned futures.
     */
    public void waitForTaskCompletion() throws InterruptedException {
        workers.shutdown();
        // With no practical time limit, the timeout result is ignored; an interrupt while waiting
        // still ends the wait with InterruptedException.
        workers.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }

    /**
     * Interrupts the running tasks and drops the queued ones, because of the given failure.
     */
    public void interruptPool(Exception reason) {
        LOGGER.log(Level.SEVERE, "Interrupting all tasks due to failure", reason);
        // Running tasks are only interrupted; a task that ignores interruption keeps running.
        workers.shutdownNow();
    }

    @Override
    public void close() {
        // Unlike waitForTaskCompletion, this does not wait: queued tasks are dropped and running
        // ones interrupted.
        workers.shutdownNow();
    }
}
