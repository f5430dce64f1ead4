package com.zoho.postgres.deferred.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.deferred.migration.callback.DeferredMigrationCallback;
import com.zoho.postgres.deferred.migration.internal.utils.PgOpsUtil;
import com.zoho.postgres.migrate.DeferredTable;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

final class DeferredMigrationExecutor {
	
	private static final Logger LOGGER = Logger.getLogger(DeferredMigrationExecutor.class.getName());

	// Timeout constants
	private static final int EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS = 60;
	private static final int EXECUTOR_FORCE_SHUTDOWN_TIMEOUT_SECONDS = 5;
	private static final int ORPHAN_DB_CLEANUP_DELAY_MILLIS = 2000;
	private static final int STOP_POLL_TIMEOUT_SECONDS = 2;

	// State constants
	private enum ExecutorState {
		IDLE,
		INITIALIZING,
		READY,
		RUNNING,
		STOP_REQUESTED
	}

	// Singleton pattern with lazy initialization
	private static volatile DeferredMigrationExecutor instance;
	private static final Object INSTANCE_LOCK = new Object();

	private final AtomicReference<ExecutorState> state = new AtomicReference<>(ExecutorState.IDLE);

	// Instance variables
	private volatile DeferredMigrationConfig config;
	private volatile ExecutorService executorService;
	private CompletionService<TableMigrationResult> completionService;
	private Map<Future<TableMigrationResult>, DeferredTable> futureToTableMap;
	private DataSourcePlugIn srcDataSourcePlugin;
	private DataSourcePlugIn destDataSourcePlugin;

	/**
	 * Returns the singleton instance of DeferredMigrationExecutor.
	 *
	 * @return the singleton DeferredMigrationExecutor instance
	 */
	public static DeferredMigrationExecutor getInstance() {
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new DeferredMigrationExecutor();
				}
			}
		}
		return instance;
	}

	private DeferredMigrationExecutor() {
		// Private constructor for singleton
	}

	/**
	 * Initializes all resources needed for migration including:
	 * - Old PostgreSQL database
	 * - Dedicated executor service with specified thread pool size
	 * - DataSource plugins
	 *
	 * @param config Configuration with migration settings
	 * @throws DeferredMigrationException if initialization fails
	 * @throws IllegalStateException if already initialized or running
	 */
	void initialize(DeferredMigrationConfig config) throws DeferredMigrationException, IllegalStateException {
		// Only an IDLE executor may initialize. Any other state (including a second initialize) is
		// refused before any field is touched.
		if (!state.compareAndSet(ExecutorState.IDLE, ExecutorState.INITIALIZING)) {
			throw new IllegalStateException(
				String.format("Cannot initialize executor in state: %s. Expected IDLE.", state.get())
			);
		}

		LOGGER.log(Level.INFO, "Initializing DeferredMigrationExecutor with thread pool size: {0}", config.getThreadPoolSize());
		
		// Only when this is true does the rollback try to stop the old database. A start that
		// failed must not trigger a stop.
		boolean dbStarted = false;
		try {
			this.config = config;

			// 1. Get current database properties from RelationalAPI
			Properties currentDBProps = RelationalAPI.getInstance()
				.getDBAdapter()
				.getDBProps();

			// 2. Prepare destination (new) database properties
			Properties destDbParams = (Properties) currentDBProps.clone();
			destDbParams.setProperty(
				"exceptionsorterclassname",
				"com.zoho.postgres.deferred.migration.DeferredMigrationExceptionSorter"
			);

			// 3. Prepare source (old) database properties
			Properties srcDbParams = buildOldDatabaseProps(destDbParams);

			// 4. Start old PostgreSQL database
			startOldDatabase(config.getOldPgsqlHome(), srcDbParams);
			dbStarted = true;

			this.srcDataSourcePlugin = PersistenceInitializer.createDataSourcePlugIn(
				DefaultDataSourcePlugIn.class.getName(),
				srcDbParams
			);

			this.destDataSourcePlugin = PersistenceInitializer.createDataSourcePlugIn(
				DefaultDataSourcePlugIn.class.getName(),
				destDbParams
			);

			// 5. Create dedicated executor service for this migration
			this.executorService = Executors.newFixedThreadPool(
				config.getThreadPoolSize(),
				new MigrationThreadFactory()
			);

			// cleanup() may have switched INITIALIZING to IDLE while this thread was starting the
			// database. If that happened, the compare-and-set fails, and the rollback stops the
			// database and clears the fields this thread just set.
			if (!state.compareAndSet(ExecutorState.INITIALIZING, ExecutorState.READY)) {
				throw new DeferredMigrationException("Initialization aborted. Cleanup was invoked concurrently");
			}
			LOGGER.log(Level.INFO, "DeferredMigrationExecutor initialized successfully");

		} catch (DeferredMigrationException e) {
			rollbackInitialization(dbStarted);
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unexpected error during initialization", e);
			rollbackInitialization(dbStarted);
			throw new DeferredMigrationException("Failed to initialize DeferredMigrationExecutor", e);
		}
	}

	/**
	 * Executes the migration for all provided tables.
	 * Cleanup is automatically called after this method completes (success or failure).
	 *
	 * @param deferredTableEntries List of tables from __DeferredTable that need migration
	 * @throws DeferredMigrationException if the executor is not in READY state
	 */
	DeferredMigrationResult startMigration(List<Record> deferredTableEntries, DeferredMigrationResult.Tracker tracker)
		throws DeferredMigrationException {

		try {
			// A READY to RUNNING transition is required. If it fails, the finally block still runs
			// cleanup.
			if (!state.compareAndSet(ExecutorState.READY, ExecutorState.RUNNING)) {
				throw new DeferredMigrationException(
					String.format("Cannot start migration in state: %s. Expected READY.", state.get())
				);
			}

			LOGGER.log(Level.INFO, "Starting deferred migration for {0} tables", deferredTableEntries.size());

			// Initialize completion service
			this.completionService = new ExecutorCompletionService<>(executorService);
			this.futureToTableMap = new ConcurrentHashMap<>();

			// Extract callback from config to avoid repeated getter calls
			final DeferredMigrationCallback callback = config.getMigrationCallback();

			// Notify callback: migration starting
			notifyCallback(() -> callback.onMigrationStart(
				tracker.getTotalTablesCount(),
				tracker.getBatchTablesCount(),
				tracker.getAlreadyMigratedTablesCount(),
				tracker.getAlreadyFailedTablesCount()));

			// Submit all tasks
			int submittedCount = submitMigrationTasks(deferredTableEntries, tracker);

			// Collect results and update tracker.
			// cancelled and interrupted tables/counts get marked by tracker
			if (submittedCount > 0) {
				processCompletedTasks(submittedCount, tracker, callback);
			} else {
				LOGGER.log(Level.INFO, "No tasks were submitted. Returning empty result.");
			}

			// Drain any remaining futures
			if (!futureToTableMap.isEmpty()) {
				shutdownAndDrainTasks(tracker);
			}

			// Build final result
			DeferredMigrationResult result = tracker.endTime(Instant.now()).build();

			// Log summary
			if (result.isInterrupted()) {
				LOGGER.log(Level.INFO,
					"Migration completed with interruption. Migrated: {0}, Failed: {1}, Pending: {2}",
					new Object[]{
						result.getTotalMigratedTablesCount(),
						result.getTotalFailedTablesCount(),
						result.getTotalPendingTablesCount()
					}
				);
			} else {
				LOGGER.log(Level.INFO, "Migration completed. Migrated: {0}, Failed: {1}",
					new Object[]{
						result.getTotalMigratedTablesCount(),
						result.getTotalFailedTablesCount()
					}
				);
			}
			
			// Notify callback: migration complete
			notifyCallback(() -> callback.onMigrationComplete(result));
			
			return result;

		} finally {
			// Cleanup runs on every exit path, including a start in the wrong state. That case
			// also tears down a READY executor and returns it to IDLE.
			try {
				cleanup();
			} catch (IOException e) {
				// An abort signal from stopping the database is turned back into an interrupt on
				// this thread instead of being logged as an error.
				if (PgOpsUtil.isAbortSignal(e)) {
					Thread.currentThread().interrupt();
					LOGGER.log(Level.INFO, "Deferred migration cleanup interrupted");
				} else {
					LOGGER.log(Level.SEVERE, "Error while cleaning up after deferred migration", e);
				}
			}
		}
	}

	/**
	 * Requests cooperative stop of the migration.
	 * If called in RUNNING state, transitions to STOP_REQUESTED.
	 */
	void requestStop() {
		// Atomic transition from RUNNING to STOP_REQUESTED 
		if (state.compareAndSet(ExecutorState.RUNNING, ExecutorState.STOP_REQUESTED)) {
			LOGGER.log(Level.INFO, "Deferred migration stop requested - transitioning executor state from RUNNING to STOP_REQUESTED");

		} else {
			LOGGER.log(Level.INFO, "Deferred migration stop requested but executor is not in RUNNING state (current: {0})", state.get());
		}
	}

	/**
	 * Complete cleanup: shuts down executor, destroys datasources, stops database,
	 * and resets ALL state and resources.
	 *
	 * This method is idempotent and thread-safe - multiple concurrent calls are handled
	 * safely using CAS to ensure only one cleanup executes. Subsequent calls return immediately.
	 *
	 * Regardless of any exceptions that occur:
	 * - The executor service is shut down
	 * - Datasources are destroyed
	 * - Stopping the old database is attempted
	 * - Executor state returns to IDLE
	 *
	 * @throws IOException if database stop fails
	 */
	void cleanup() throws IOException {
		// Get current state
		ExecutorState currentState = state.get();
		
		if (currentState == ExecutorState.IDLE) {
			// Already cleaned up or never initialized
			LOGGER.log(Level.INFO, "Cleanup called but executor already IDLE");
			return;
		}

		// Try to transition from current state to IDLE
		if (!state.compareAndSet(currentState, ExecutorState.IDLE)) {
			// Someone else is handling cleanup
			LOGGER.log(Level.INFO, "Another thread is performing cleanup");
			return;
		}

		LOGGER.log(Level.INFO, "Starting cleanup. Previous state: {0}", currentState);

		// Remember and clear the interrupt flag so the awaitTermination and stopDB calls below are
		// not cut short by an interrupt already pending on this thread. The flag is restored in
		// the finally block.
		IOException dbStopException = null;
		// Thread.interrupted() both reads and clears the flag.
		boolean wasInterrupted = Thread.interrupted();
		try {
			// Step 1: Shutdown executor service (FIRST - stop all worker threads)
			shutdownExecutorService();

			// Step 2: Destroy datasource plugins (SECOND - close connection pools)
			try {
				if (srcDataSourcePlugin != null) {
					srcDataSourcePlugin.destroy(true);
				}
				if (destDataSourcePlugin != null) {
					destDataSourcePlugin.destroy(true);
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception during datasource destruction. Continuing with cleanup.", e);
			}

			// Step 3: Stop old database (THIRD - temporary database)
			dbStopException = stopOldDatabase();

		} finally {
			// Step 4: ALWAYS clear all instance variables (guaranteed execution)
			clearResources();

			// Always restore interrupt status before returning
			if (wasInterrupted) {
				Thread.currentThread().interrupt();
			}

			LOGGER.log(Level.INFO, "Cleanup completed. {0}", state.get());
		}
		if(dbStopException != null) {
			throw dbStopException;
		}
	}

	/**
	 * Checks if executor is currently idle (not initialized or not running).
	 */
	boolean isIdle() {
		return state.get() == ExecutorState.IDLE;
	}

	// ==================== Private helper methods ====================

	/**
	 * Checks if the migration should stop (state is no longer RUNNING or thread is interrupted).
	 */
	private boolean shouldStop() {
		// Any state other than RUNNING counts as a stop, including STOP_REQUESTED and IDLE after a
		// concurrent cleanup.
		return state.get() != ExecutorState.RUNNING || Thread.currentThread().isInterrupted();
	}

	/**
	 * Cancels and drains any remaining futures that were submitted but not yet processed.
	 * This ensures that no result is silently dropped when shouldStop() is triggered
	 * between task submission or during the result-processing loop.
	 *
	 * @param tracker tracker to record cancellation status for each pending future
	 */
	private void shutdownAndDrainTasks(DeferredMigrationResult.Tracker tracker) {
		if (futureToTableMap == null || futureToTableMap.isEmpty()) {
			return;
		}

		LOGGER.log(Level.INFO, "Draining {0} remaining futures", futureToTableMap.size());

		// Cancel everything first
		for (Future<TableMigrationResult> future : futureToTableMap.keySet()) {
			future.cancel(true);
		}

		// Process each future to mark its correct status (CANCELLED vs SUCCEEDED vs FAILED)
		for (Map.Entry<Future<TableMigrationResult>, DeferredTable> entry : futureToTableMap.entrySet()) {
			Future<TableMigrationResult> future = entry.getKey();
			DeferredTable table = entry.getValue();

			try {
				if (future.isCancelled()) {
					tracker.markInterrupted(table.getTableName());
				} else {
					// Task managed to complete before interrupt — honour its actual result
					TableMigrationResult result = future.get();
					updateTrackerFromResult(result, tracker);
				}
			} catch (CancellationException e) {
				tracker.markInterrupted(table.getTableName());
			} catch (ExecutionException e) {
				LOGGER.log(Level.WARNING, MessageFormat.format("Task failed during drain: {0}", table.getTableName()), e.getCause());
				tracker.markFailed(table.getTableName());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				tracker.markInterrupted(table.getTableName());
			}
		}

		futureToTableMap.clear();
		LOGGER.log(Level.INFO, "Drain complete");
	}



	/**
	 * Submits all migration tasks to the executor service.
	 * Returns the number of tasks successfully submitted.
	 */
	private int submitMigrationTasks(List<Record> entries, DeferredMigrationResult.Tracker tracker) {
		int submittedCount = 0;
		for (Record record : entries) {
			// Checked before each submission, so tables after a stop request are never queued.
			// They are left for the tracker to report as pending.
			if (shouldStop()) {
				LOGGER.log(Level.INFO,
					"Stop detected during submission at {0}/{1}. State: {2}",
					new Object[]{submittedCount, entries.size(), state.get()}
				);
				break;
			}

			try {
				DeferredTable deferredTable = new DeferredTable(
					record.getString("TABLE_NAME"),
					record.getString("TABLE_NAME_DBCASE"),
					record.getAsInt("MIGRATION_PRIORITY")
				);

				MigrationContext context = MigrationContext.builder()
					.config(this.config)
					.deferredTable(deferredTable)
					.destDataSource(this.destDataSourcePlugin.getDataSource())
					.srcDataSource(this.srcDataSourcePlugin.getDataSource())
					.build();

				Future<TableMigrationResult> future = completionService.submit(
					new DeferredTableDataMigrator(context)
				);
				futureToTableMap.put(future, deferredTable);
				submittedCount++;

			} catch (RejectedExecutionException e) {
				LOGGER.log(Level.WARNING, "Task submission rejected - executor shutting down. Stopping submission.");
				break;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failed to submit migration task for record", e);
				try {
					String tableName = record.getString("TABLE_NAME");
					if (tableName != null) {
						tracker.markFailed(tableName);
						LOGGER.log(Level.WARNING, "Marked table {0} as failed due to submission error", tableName);
					}
				} catch (Exception ignored) {
					LOGGER.log(Level.FINE, "Could not extract table name during exception handling");
				}
			}	
		}

		LOGGER.log(Level.INFO, "Task submission completed. Submitted: {0}/{1}", new Object[]{submittedCount, entries.size()});
		return submittedCount;
	}

	/**
	 * Processes completed tasks and updates the tracker with results.
	 * Breaks gracefully if stop is requested or thread is interrupted.
	 */
	private void processCompletedTasks(int submittedCount, DeferredMigrationResult.Tracker tracker, DeferredMigrationCallback callback) {
		// Collect results using tracker
		int received = 0;
		while (received < submittedCount) {
			// Check if stop requested - break gracefully
			if (shouldStop()) {
				LOGGER.log(Level.INFO,
					"Stop detected. Received {0}/{1} results. State: {2}",
					new Object[]{received, submittedCount, state.get()}
				);
				tracker.interrupted(true);
				break;
			}
			
			// Declare outside try block so accessible in catch blocks
			DeferredTable table = null;
			try {
				// Use poll() instead of take() to allow periodic stop checks
				// Poll with timeout to check state periodically
				Future<TableMigrationResult> completedFuture = completionService.poll(STOP_POLL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				if (completedFuture == null) {
					// Timeout - no result yet, loop back to check stop flag
					continue;
				}

				// Got a result - process it
				received++;
				// Removing the future from the map marks it as handled. Whatever is still in the
				// map after the loop is exactly what shutdownAndDrainTasks must cancel, so each
				// table is counted once.
				table = futureToTableMap.remove(completedFuture);
				// When the table is null the future is skipped, and received was already
				// incremented for it.
				if (table == null) {
					// Future was already drained by shutdownAndDrainTasks — skip to prevent double-counting
					LOGGER.log(Level.FINE, "Future already processed during drain, skipping");
					continue;
				}

				TableMigrationResult result = completedFuture.get();

				updateTrackerFromResult(result, tracker);
				// Counters updated - now log progress
				final int processedCount = tracker.getAlreadyMigratedTablesCount() + tracker.getAlreadyFailedTablesCount() + received;
				LOGGER.log(Level.INFO, "Processed table {0}. Progress: {1}/{2}",
					new Object[]{table.getTableName(), processedCount, tracker.getTotalTablesCount()});
				notifyCallback(() -> callback.onProgress(tracker.getTotalTablesCount(), processedCount));
				
			} catch (InterruptedException e) {
				// Thread was interrupted - set flag and break gracefully
				Thread.currentThread().interrupt();
				LOGGER.log(Level.INFO, "Thread interrupted while polling for next result. Breaking.");
				tracker.interrupted(true);
				break;
			} catch (ExecutionException e) {
				if (table != null) {
					LOGGER.log(
						Level.SEVERE,
						"Task execution failed for table: " + table.getTableName(),
						e.getCause()
					);
					tracker.markFailed(table.getTableName());
				} else {
					LOGGER.log(Level.WARNING, "Task execution exception but table reference is null");
				}
			} catch (CancellationException e) {
				if (table != null) {
					LOGGER.log(Level.INFO, "Task cancelled for table: {0}", table.getTableName());
					tracker.markInterrupted(table.getTableName());
				} else {
					LOGGER.log(Level.INFO, "Task cancelled but table reference is null");
				}
			}
		}
	}

	/**
	 * Updates the tracker based on the result status of a migration task.
	 *
	 * @param result  the migration result from a completed task
	 * @param tracker the tracker to update
	 */
	private void updateTrackerFromResult(TableMigrationResult result, DeferredMigrationResult.Tracker tracker) {
		if (result == null) {
			LOGGER.log(Level.WARNING, "Received null migration result");
			return;
		}

		String tableName = result.getDeferredTable().getTableName();

		switch (result.getStatus()) {
			case SUCCEEDED:
				tracker.markMigrated(tableName);
				LOGGER.log(Level.FINE, "Table migrated: {0}", tableName);
				break;
			case FAILED:
				tracker.markFailed(tableName);
				LOGGER.log(Level.WARNING, "Table migration failed: {0}", tableName);
				break;
			case INTERRUPTED:
				// An interrupted task also flags the whole run as interrupted, not just this
				// table.
				tracker.interrupted(true).markInterrupted(tableName);
				LOGGER.log(Level.INFO, "Table migration interrupted: {0}", tableName);
				break;
			// An unrecognised status is counted as failed so that the table is never silently
			// dropped.
			default:
				LOGGER.log(Level.WARNING, "Unknown status for table: {0}", tableName);
				tracker.markFailed(tableName);
		}
	}

	/**
	 * Shuts down the executor service gracefully.
	 */
	private void shutdownExecutorService() {
		if (executorService == null || executorService.isShutdown()) {
			return;
		}

		LOGGER.log(Level.INFO, "Shutting down executor service");
		executorService.shutdown();

		try {
			// First wait for running tasks to finish on their own. Only after
			// EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS are workers interrupted, with a further short
			// wait.
			if (!executorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				LOGGER.log(Level.WARNING, "Forcing executor shutdown");
				List<Runnable> pending = executorService.shutdownNow();
				LOGGER.log(Level.WARNING, "{0} pending tasks not executed", pending.size());

				if (!executorService.awaitTermination(EXECUTOR_FORCE_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					LOGGER.log(Level.SEVERE, "Executor did not terminate after forced shutdown");
				}
			} else {
				LOGGER.log(Level.INFO, "Executor service shut down successfully");
			}
		} catch (InterruptedException e) {
			LOGGER.log(Level.WARNING, "Interrupted during shutdown");
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Clears all instance variable references to allow garbage collection.
	 * Called in the finally block to guarantee cleanup.
	 */
	private void clearResources() {
		config = null;
		srcDataSourcePlugin = null;
		destDataSourcePlugin = null;
		executorService = null;
		completionService = null;
		futureToTableMap = null;
	}

	/**
	 * Rolls back initialization on failure: stops old DB if it was started
	 * and clears all resources.
	 *
	 * @param dbStarted true if the old database was successfully started and needs to be stopped
	 */
	private void rollbackInitialization(boolean dbStarted) {
		LOGGER.log(Level.INFO, "Rolling back initialization");

		// config is checked because clearResources may have nulled it. Without config the database
		// home is unknown.
		if (dbStarted && config != null) {
			try {
				PgOpsUtil.stopDB(config.getOldPgsqlHome());
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to stop database during rollback", e);
			}
		}

		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdownNow();
		}

		clearResources();
		// Setting the state directly, rather than by compare-and-set, forces IDLE even if a
		// concurrent cleanup already changed it.
		state.set(ExecutorState.IDLE);
		LOGGER.log(Level.INFO, "Rollback completed");
	}

	// ==================== Old database management ====================

	private Properties buildOldDatabaseProps(Properties currentProps) throws Exception {
		Properties oldProps = (Properties) currentProps.clone();

		// Get current port from database properties
		int currentPort = Integer.parseInt(String.valueOf(currentProps.get("Port")));

		// Find next available port for the old database
		int newPort = PgOpsUtil.getNextAvailablePort(currentPort);
		LOGGER.log(Level.INFO, "Allocated port {0} for old database", newPort);

		// Update connection URL with new port
		String newURL = oldProps.getProperty("url").replace(":" + currentPort + "/", ":" + newPort + "/");
		oldProps.setProperty("url", newURL);
		oldProps.setProperty("Port", String.valueOf(newPort));

		// Parse URL to get host and database name
		Map<String, Object> urlParams = PgOpsUtil.parseJdbcUrl(newURL);
		oldProps.setProperty("Host", urlParams.get("Host").toString());
		oldProps.setProperty("Database", urlParams.get("Database").toString());

		return oldProps;
	}

	private void startOldDatabase(String oldPgsqlHome, Properties dbProps) throws Exception {
		// Check if a server is already running at this path (orphaned from previous failed run)
		if (!PgOpsUtil.isDatabaseShutDown(oldPgsqlHome)) {
			LOGGER.log(Level.WARNING, "Detected orphaned database at {0}. Cleaning up.", oldPgsqlHome);
			try {
				// Attempt to stop it
				PgOpsUtil.stopDB(oldPgsqlHome);

				// Give it some time to release resources/file locks
				Thread.sleep(ORPHAN_DB_CLEANUP_DELAY_MILLIS);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to stop orphaned process. Proceeding anyway.", e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before the exception is thrown, so initialize
				// rolls back and the caller still sees the interrupt.
				throw new Exception("Interrupted while cleaning up orphaned process", e);
			}
		}

		LOGGER.log(Level.INFO, "Starting old database at {0}", oldPgsqlHome);
		PgOpsUtil.startDB(
			oldPgsqlHome,
			dbProps.getProperty("Host"),
			Integer.parseInt(dbProps.getProperty("Port")),
			dbProps.getProperty("username")
		);
		LOGGER.log(Level.INFO, "Old database started successfully");
	}

	private IOException stopOldDatabase() {
		if (config == null) {
			return null;
		}

		try {
			PgOpsUtil.stopDB(config.getOldPgsqlHome());
			LOGGER.log(Level.INFO, "Old database stopped");
			return null;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Failed to stop old database", e);
			return e;
		}
	}

	/**
	 * ThreadFactory for migration worker threads with descriptive names.
	 */
	private static class MigrationThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(0);
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "DeferredMigration-Worker-" + threadNumber.incrementAndGet());
			// Non-daemon workers keep the JVM alive until migrations finish or the pool is shut
			// down.
			thread.setDaemon(false);
			return thread;
		}
	}

	/**
	 * Safely invokes a callback action, logging any exception and swallowing it.
	 * Callback failures must never disrupt the migration flow.
	 *
	 * @param action the callback invocation to perform
	 */
	private void notifyCallback(Runnable action) {
		// Callback exceptions are logged and swallowed, so a faulty callback never stops the
		// migration or skips cleanup.
		try {
			action.run();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exception occurred during callback invocation for table", e);
		}
	}
}
