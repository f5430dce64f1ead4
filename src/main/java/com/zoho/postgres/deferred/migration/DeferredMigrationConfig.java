package com.zoho.postgres.deferred.migration;

import com.zoho.postgres.deferred.migration.callback.DefaultDeferredMigrationCallback;
import com.zoho.postgres.deferred.migration.callback.DeferredMigrationCallback;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for deferred migration of tables/columns/indices/constraints.
 *
 * This configuration controls:
 * - Retry behavior for migration tasks and status updates
 * - Old PostgreSQL installation path
 * - Thread pool size and the migration callback
 *
 * Example usage:
 *
 *   DeferredMigrationConfig config = DeferredMigrationConfig.builder()
 *       .oldPgsqlHome("/opt/old_postgres/postgres-14")
 *       .migrationMaxAttempts(5)
 *       .migrationRetryDelay(10 * 60 * 1000)  // 10 minutes
 *       .build();
 */
@Builder
@Getter
@Setter
public class DeferredMigrationConfig {

    private static final Logger LOGGER = Logger.getLogger(DeferredMigrationConfig.class.getName());

    // Property keys
    public static final String PROP_THREAD_POOL_SIZE = "deferred.migration.thread.pool.size";
    public static final String PROP_MIGRATION_MAX_ATTEMPTS = "deferred.migration.max.attempts";
    public static final String PROP_MIGRATION_RETRY_DELAY = "deferred.migration.retry.delay";

    public static final String PROP_MIGRATION_CALLBACK_CLASS = "deferred.migration.callback.class";
    public static final String PROP_PERMANENT_FAILURE_ON_EXHAUSTION = "deferred.migration.permanent.failure.on.exhaustion";

    /**
     * Home directory of old PostgreSQL installation. Required; checked by validate().
     */
    private String oldPgsqlHome;

    /**
     * Maximum number of retry attempts for updating migration status in database.
     */
    @Builder.Default
    private int statusUpdateMaxRetries = 3;

    /**
     * Delay in milliseconds between status update retry attempts.
     */
    @Builder.Default
    private long statusUpdateRetryDelayMs = 1000;

    /**
     * Maximum number of attempts for a single table migration.
     * Attempt #1 is the initial execution; above that it becomes a retry.
     */
    @Builder.Default
    private int migrationMaxAttempts = 3;

    /**
     * Delay in milliseconds between retry attempts for a failed table migration.
     */
    @Builder.Default
    private long migrationRetryDelay = 1000;

    /**
     * Number of threads in the parallel migration thread pool.
     * This determines the maximum number of tables/columns/indices/constraints
     * that can be migrated concurrently.
     *
     * Default: 1 (sequential execution)
     */
    @Builder.Default
    private Integer threadPoolSize = 1;

    /**
     * Whether to mark a task as PERMANENTLY_FAILED when its retries are exhausted.
     *
     * Default: true
     */
    @Builder.Default
    private boolean permanentFailureOnExhaustion = true;

    /**
     * Callback for custom handling of DeferredMigrationResult events.
     *
     * When loaded from properties, the class named by PROP_MIGRATION_CALLBACK_CLASS must implement
     * com.zoho.postgres.deferred.migration.callback.DeferredMigrationCallback and have a no-arg constructor.
     *
     * When the property is null/empty: DefaultDeferredMigrationCallback is used.
     * When specified: The class is instantiated via reflection and used as callback.
     *
     * Example: "com.example.handler.CustomMigrationHandler"
     *
     * @see com.zoho.postgres.deferred.migration.callback.DeferredMigrationCallback
     * @see com.zoho.postgres.deferred.migration.callback.DefaultDeferredMigrationCallback
     */
    @Builder.Default
    private DeferredMigrationCallback migrationCallback = new DefaultDeferredMigrationCallback();

    /**
     * Loads configuration from a properties file.
     *
     * @param configFile Path to the .properties file
     * @return DeferredMigrationConfig with values from file (or defaults)
     * @throws Exception if file cannot be read or callback class cannot be loaded
     */
    public static DeferredMigrationConfig load(final Path configFile) throws Exception {
        // Keys absent from the file keep the builder defaults, so an empty file yields a fully
        // default config except for oldPgsqlHome.
        final Properties props = new Properties();
        try (final InputStream is = Files.newInputStream(configFile)) {
            props.load(is);
        }
        LOGGER.log(Level.INFO, "Loaded deferred migration config from: {0}", configFile);
        return fromProperties(props);
    }

    /**
     * Creates configuration from Properties object.
     *
     * @param props Properties containing configuration values
     * @return DeferredMigrationConfig with values from properties (or defaults)
     * @throws Exception if the callback class cannot be loaded
     */
    public static DeferredMigrationConfig fromProperties(final Properties props) throws Exception {
        final DeferredMigrationConfigBuilder builder = DeferredMigrationConfig.builder();

        // Optional values, each parsed from its property key
        // Note: oldPgsqlHome is not included here - it must be provided at runtime via startMigration()
        parseProperty(props, PROP_THREAD_POOL_SIZE, Integer::parseInt, builder::threadPoolSize);
        parseProperty(props, PROP_MIGRATION_MAX_ATTEMPTS, Integer::parseInt, builder::migrationMaxAttempts);
        parseProperty(props, PROP_MIGRATION_RETRY_DELAY, Long::parseLong, builder::migrationRetryDelay);
        // Boolean.parseBoolean never throws, so any value other than a case-insensitive "true",
        // such as "yes", silently sets this to false.
        parseProperty(props, PROP_PERMANENT_FAILURE_ON_EXHAUSTION, Boolean::parseBoolean, builder::permanentFailureOnExhaustion);

        // Unlike the numeric keys, a callback class that cannot be loaded or constructed fails the
        // whole load instead of falling back.
        builder.migrationCallback(instantiateClass(
                props,
                PROP_MIGRATION_CALLBACK_CLASS,
                new DefaultDeferredMigrationCallback(),
                DeferredMigrationCallback.class
                                                  ));

        return builder.build();
    }

    /**
     * Parses an optional property value if present and applies it via the given parser and setter.
     * If the property is missing or blank, does nothing (leaves builder default).
     * If parsing fails, logs a warning and uses the default value.
     */
    private static <T> void parseProperty(final Properties props,
                                          final String key,
                                          final Function<String, T> parser,
                                          final Consumer<T> setter) {
        final String value = props.getProperty(key);
        // Values are trimmed before parsing, so "  5 " reads as 5 and an all-whitespace value
        // counts as missing.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        try {
            setter.accept(parser.apply(value.trim()));
        } catch (final Exception e) {
            // The exception itself is not logged; only the key and the trimmed raw value appear in
            // the warning.
            LOGGER.log(Level.WARNING, "Invalid value for property {0}: ''{1}''. Using default.",
                       new Object[]{key, value.trim()});
        }
    }

    /**
     * Instantiates the class named by the given property, or returns the default instance
     * if the property is blank or the class is not of the expected type.
     */
    private static <T> T instantiateClass(final Properties props,
                                          final String propertyKey,
                                          final T defaultInstance,
                                          final Class<T> expectedType) throws Exception {
        String className = props.getProperty(propertyKey);
        if (className == null || className.trim().isEmpty()) {
            return defaultInstance;
        }
        className = className.trim();
        try {
            // The class is loaded through the context class loader without initializing it, so
            // static initializers only run if the type check passes and an instance is made.
            final Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            // A class of the wrong type is a soft failure that returns the default, whereas a
            // missing class or a missing no-arg constructor is rethrown after logging.
            if (!expectedType.isAssignableFrom(clazz)) {
                LOGGER.log(Level.WARNING, "Class {0} does not implement {1}. Using default: {2}",
                           new Object[]{className, expectedType.getName(), defaultInstance.getClass().getName()});
                return defaultInstance;
            }
            // Requires an accessible no-arg constructor; an exception thrown inside that
            // constructor surfaces here and is rethrown.
            final T instance = expectedType.cast(clazz.asSubclass(expectedType).getDeclaredConstructor().newInstance());
            LOGGER.log(Level.INFO, "Instantiated {0} from property {1}", new Object[]{className, propertyKey});
            return instance;
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Failed to instantiate class [{0}] for property [{1}].",
                       new Object[]{className, propertyKey});
            // Rethrowing keeps the original exception type, which is why this method and its
            // callers declare Exception.
            throw e;
        }
    }

    /**
     * Validates the configuration parameters.
     *
     * @throws IllegalArgumentException if any parameter is invalid
     */
    public void validate() {
        if (oldPgsqlHome == null || oldPgsqlHome.trim().isEmpty()) {
            throw new IllegalArgumentException("oldPgsqlHome is required and cannot be null or empty");
        }
        // A null pool size is accepted here, since only non-null values are range-checked.
        if (threadPoolSize != null && threadPoolSize <= 0) {
            throw new IllegalArgumentException("threadPoolSize must be a positive integer, got: " + threadPoolSize);
        }

        // Zero passes this check, so a value of 0 is allowed even though the field counts
        // attempts, the first being the initial run.
        if (migrationMaxAttempts < 0) {
            throw new IllegalArgumentException("migrationMaxRetries must be non-negative, got: " + migrationMaxAttempts);
        }

        if (migrationRetryDelay < 0) {
            throw new IllegalArgumentException("migrationRetryDelayMs must be non-negative, got: " + migrationRetryDelay);
        }

        if (statusUpdateMaxRetries < 0) {
            throw new IllegalArgumentException("statusUpdateMaxRetries must be non-negative, got: " + statusUpdateMaxRetries);
        }

        if (statusUpdateRetryDelayMs < 0) {
            throw new IllegalArgumentException("statusUpdateRetryDelayMs must be non-negative, got: " + statusUpdateRetryDelayMs);
        }
    }

}
