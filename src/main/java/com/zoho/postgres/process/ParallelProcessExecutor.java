package com.zoho.postgres.process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A fixed number of worker threads running migration tasks side by side.
 */
public class ParallelProcessExecutor implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ParallelProcessExecutor.class.getName());

    private final ExecutorService workers;
    private final List<Future<?>> submittedTasks = new ArrayList<>();

    public ParallelProcessExecutor(int workerCount) {
        this.workers = Executors.newFixedThreadPool(workerCount);
    }

    public synchronized <T> Future<T> submitTaskForWorker(Callable<T> task) {
        Future<T> future = workers.submit(task);
        submittedTasks.add(future);
        return future;
    }

    /**
     * Waits until every submitted task has ended, whether it succeeded or failed; the results stay
     * in the returned futures.
     */
    public void waitForTaskCompletion() throws InterruptedException {
        List<Future<?>> tasks;
        synchronized (this) {
            tasks = new ArrayList<>(submittedTasks);
        }
        for (Future<?> task : tasks) {
            try {
                task.get();
            } catch (ExecutionException | CancellationException e) {
                LOGGER.log(Level.FINE, "Task ended with failure", e);
            }
        }
    }

    /**
     * Interrupts the running tasks and drops the queued ones, because of the given failure.
     */
    public void interruptPool(Exception reason) {
        LOGGER.log(Level.SEVERE, "Interrupting all tasks due to failure", reason);
        workers.shutdownNow();
    }

    @Override
    public void close() {
        workers.shutdownNow();
    }
}
