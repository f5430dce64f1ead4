/*
 * Holds the settings for a PostgreSQL data migration, which are collected through the nested
 * Builder and then read through getters. build() checks that a migration type and a password
 * provider are set, then passes the builder itself to the MigrationConfig constructor, which keeps
 * a reference to it instead of copying its fields. The constructor copies the source connection
 * properties and resolves the archiver, skip-table handler and sanity tester, loading any
 * configured class names through the thread context class loader. Values known only at run time
 * are set afterwards through setters, several of which accept a value only once: server home, data
 * directory, source adapter, and the old and new versions.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.postgres.archive.Archiver;
import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.exception.ConfigurationException;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MigrationNotifier;
import com.zoho.postgres.password.DefaultPasswordProvider;
import com.zoho.postgres.password.PasswordProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class MigrationConfig
{
    /**
     * Shared with the Builder: most getters read straight from it, and the init methods and lazy
     * getters write resolved components back into it, so two configs built from one Builder see
     * each other's components.
     */
    private final Builder builder;
    private DBAdapter srcDbAdapter;
    /**
     * This is a copy of the builder's connection properties, and setSrcDbAdapter merges the parsed
     * connection URL parts into this copy only.
     */
    private final Properties srcDbParams;
    private File dbHome;
    private PGVersion oldVersion;
    private PGVersion newVersion;
    private String serverHome;
    /**
     * Null until setUpgradeType is called; nothing in this class derives it from the old and new
     * versions.
     */
    private PGVersion.DiffType versionDiffType;


    public MigrationConfig(Builder builder) throws ConfigurationException
    {
        this.builder = builder;
        // Cloned so that the URL parts added by setSrcDbAdapter do not alter the Properties object
        // the caller handed to the Builder.
        this.srcDbParams = (Properties) builder.srcDbParams.clone();
        // Each of these three touches only its own builder field and throws ConfigurationException
        // if a named class cannot be loaded or instantiated.
        initArchiver(builder.archiverClass);
        initSkipTableHandler(builder.skipTableHandlerClass);
        initSanityTester(builder.sanityTesterClass);
    }

    public Properties getSrcDbParams(){ return srcDbParams;}
    public PGVersion getOldVersion(){ return oldVersion; }
    public boolean isReuseDataDir(){return builder.reuseDataDir;}
    public boolean isInitializeNonPG(){return builder.initializeNonPG;}

    public PGVersion.DiffType getVersionDiffType(){ return versionDiffType;}
    public String getMigrationHandlerClass(){ return builder.migrationHandlerClass;}
    /**
     * When no optional properties were set, a fresh empty Properties is returned on every call and
     * not stored, so entries put into it are not kept.
     */
    public Properties getOptionalProperties(){ if(builder.optionalProperties == null) return new Properties(); return builder.optionalProperties;}
    public DBAdapter getSrcDbAdapter(){return srcDbAdapter;}

    public String getBackupLocation(){ return builder.backupLocation; }
    public File getDbHome(){return dbHome;}
    public int getMoveDirectoryRetries() {return builder.moveDirectoryRetries;}
    public String getServerHome(){ return serverHome; }
    public PGVersion getNewVersion(){ return newVersion;}
    public MigrationType getMigrationType(){ return builder.migrationType; }
    public MigrationNotifier getMigrationNotifier() { return builder.migrationNotifier; }

    public String getBuildLocation(){ return builder.buildLocation;}
    /**
     * Both lists are returned as held, not copied. The schema list defaults to
     * Collections.emptyList(), which throws UnsupportedOperationException on add, while the data
     * list defaults to a mutable ArrayList.
     */
    public List<String> getTablesToSkipData(){return builder.tablesToSkipData;}
    public List<String> getTablesToSkipSchema(){return builder.tablesToSkipSchema;}
    public boolean isSSLDisabled(){ return builder.disableSSL; }
    /**
     * Resolves the main migration handler lazily. A PGMigrate instance given to the Builder wins;
     * otherwise the class name is loaded through the context class loader, instantiated with its
     * no-argument constructor and cached in the builder, so later calls return the same object.
     * With neither set, it returns null.
     */
    public PGMigrate getMigrationHandler() throws MigrationFailureException
    {
        if(builder.migrationHandler != null)
        {
            return builder.migrationHandler;
        }
        else if(builder.migrationHandlerClass != null)
        {
            try{
                builder.migrationHandler = (PGMigrate) Thread.currentThread().getContextClassLoader().loadClass(builder.migrationHandlerClass).newInstance();
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
            {
                // Load and instantiation failures are wrapped so that callers handle one checked
                // exception type.
                throw new MigrationFailureException(e.getMessage(),e);
            }
            return builder.migrationHandler;
        }

        return null;
    }

    public List<PGMigrate> getFallbackMigrationHandlers(){ return builder.fallbackMigrationHandlers; }
    public List<DBHandler> getOldDBHandlers(){ return builder.oldDBHandlers; }
    public List<DBHandler> getNewDBHandlers(){return builder.newDBHandlers;}
    public Archiver getArchiver() {return builder.archiver;}



    /**
     * An archiver instance set on the Builder takes precedence over the class name. The class name
     * defaults to DefaultArchiver, so it is normally loaded reflectively; if it was set to null
     * and no instance was given, the fallback below still creates a DefaultArchiver, so
     * getArchiver is non-null after construction.
     */
    private void initArchiver(String archiverClass) throws ConfigurationException
    {
        if(archiverClass != null && builder.archiver == null)
        {
            try {
                builder.archiver = (Archiver) Thread.currentThread().getContextClassLoader().loadClass(archiverClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }

        if (builder.archiver == null)
        {
            builder.archiver = new DefaultArchiver();
        }
    }

    public PasswordProvider getPasswordProvider(){return builder.passwordProvider;}
    public SkipTableHandler getSkipTableHandler() {return builder.skipTableHandler;}
    public DeferredTableProvider getDeferredTableProvider(){return builder.deferredTableProvider;}

    /**
     * When no provider was set, installs and caches one that ignores its connection argument and
     * yields the single schema "public".
     */
    public SchemaProvider getSchemaProvider(){
        if(builder.schemaProvider == null)
        {
            builder.schemaProvider = conn -> new HashSet<>(Arrays.asList(new String[]{"public"}));
        }

        return builder.schemaProvider;
    }

    public int getJobCount(){ return builder.jobCount; }

    /**
     * Unlike the archiver and the sanity tester there is no default here, so getSkipTableHandler
     * returns null when neither an instance nor a class name was given.
     */
    private void initSkipTableHandler(String skipTableHandlerClass) throws ConfigurationException
    {
        if(skipTableHandlerClass != null && builder.skipTableHandler == null)
        {
            try {
                builder.skipTableHandler = (SkipTableHandler) Thread.currentThread().getContextClassLoader().loadClass(skipTableHandlerClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    public PostgreSQLSanity getSanityTester(){return builder.sanityTester;}
    public ArrayList<Configuration> getModifiedConfigurations(){return builder.modifiedConfigurationList;}
    /**
     * Null unless the Builder was given a configuration handler.
     */
    public Function<Configuration, String> getConfigurationHandler(){return builder.configurationHandler;}
    /**
     * Returns the chain built by addPrivilegeHandler. It starts as a no-op and andThen never
     * yields null, so callers can invoke it without a null check.
     */
    public BiConsumer<MigrationConfig, Path> getPrivilegeHandler(){return builder.privilegeHandler;}
    /**
     * Same precedence as the archiver: the instance first, then the class name, then
     * DefaultSanityTester, so getSanityTester is non-null after construction.
     */
    private void initSanityTester(String sanityTesterClass) throws ConfigurationException
    {
        if(sanityTesterClass != null && builder.sanityTester == null)
        {
            try {
                builder.sanityTester = (PostgreSQLSanity) Thread.currentThread().getContextClassLoader().loadClass(sanityTesterClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }


        if(builder.sanityTester == null)
        {
            builder.sanityTester = new DefaultSanityTester();
        }
    }

    public void setUpgradeType(PGVersion.DiffType versionDiffType){ this.versionDiffType = versionDiffType; }
    /**
     * Accepted only while no class name is set, whether from the Builder or an earlier call. A
     * PGMigrate instance given to the Builder still takes precedence in getMigrationHandler.
     */
    public void setMigrationHandlerClass(String migrationHandlerClass){
        if(builder.migrationHandlerClass != null) {
            throw new IllegalArgumentException("Migration Handler cannot be changed after initialization");
        }
        builder.migrationHandlerClass = migrationHandlerClass;
    }

    /**
     * Can be set once only. The path is canonicalised, which resolves relative parts and may throw
     * IOException, and this canonical form is what isAccessible compares against.
     */
    public void setServerHome(String serverHome) throws IOException
    {
        if(this.serverHome != null)
        {
            throw new IllegalArgumentException("Server Home cannot be initialized again");
        }

        if(serverHome == null)
        {
            throw new IllegalArgumentException("Server Home value cannot be null");
        }

        this.serverHome = new File(serverHome).getCanonicalPath();
    }

    /**
     * Accepts a non-null PostgresDBAdapter, and only once.
     */
    public void setSrcDbAdapter(DBAdapter srcDbAdapter)
    {
        if(this.srcDbAdapter != null)
        {
            throw new IllegalArgumentException("Source DBAdapter cannot be initialized again");
        }

        if(srcDbAdapter == null)
        {
            throw new IllegalArgumentException("Source DBAdapter value cannot be null");
        }

        if(!(srcDbAdapter instanceof PostgresDBAdapter))
        {
            throw new IllegalArgumentException("Source DBAdapter can be of type PostgresDBAdapter or its extended classes");
        }
        this.srcDbAdapter = srcDbAdapter;
        // Splits the "url" entry of the copied source properties and merges the parts back in,
        // overwriting any keys of the same name, so getSrcDbParams then exposes them.
        this.srcDbParams.putAll(srcDbAdapter.splitConnectionURL(getSrcDbParams().getProperty("url")));
    }
    public void setNewVersion(PGVersion newVersion){this.newVersion = newVersion;}
    public void setOldVersion(PGVersion oldVersion){ this.oldVersion = oldVersion;}
    public void setDbHome(File dbHome){ this.dbHome = dbHome; }
    /**
     * True when the absolute data directory path contains the server home as a substring; for
     * example, server home /opt/app with dbHome /opt/app/pgsql/data gives true. Both setDbHome and
     * setServerHome must have been called first, or a NullPointerException is thrown.
     */
    public boolean isAccessible(){
        File dbLocation = this.dbHome;
        return dbLocation.getAbsolutePath().contains(this.serverHome);
    }

    public boolean logSummary(){ return builder.logSummary; }
    public boolean testSanity(){ return builder.testSanity; }
    /**
     * Builds a new PGVersion from the configured string on each call; null means no minimum was
     * configured.
     */
    public PGVersion getMinimumVersion()
    {
        if(builder.minimumVersion != null)
        {
            return new PGVersion(builder.minimumVersion);
        }

        return null;
    }

    /**
     * Prints the builder's own source properties, so URL parts merged in by setSrcDbAdapter do not
     * appear.
     */
    public String getConfigurations(){
        return builder.toString();
    }

    public boolean isIgnoreOldDBShutdownState() {return builder.ignoreOldDBShutdownState;}


    /**
     * Collects options through chained setters that each return this; fields left unset keep the
     * defaults declared below. Every config built from one builder shares its mutable state, since
     * the config writes resolved components back into it.
     */
    public static class Builder
    {
        private final Properties srcDbParams;
        private boolean reuseDataDir;
        private boolean ignoreOldDBShutdownState;
        private boolean initializeNonPG;
        private String backupLocation;
        private int moveDirectoryRetries = 10;
        private String minimumVersion;
        private MigrationNotifier migrationNotifier;
        private String buildLocation;
        private String migrationHandlerClass;
        /**
         * Takes precedence over migrationHandlerClass, and MigrationConfig.getMigrationHandler
         * also fills it in once the named class is loaded.
         */
        private PGMigrate migrationHandler;
        private List<PGMigrate> fallbackMigrationHandlers = new ArrayList<>();
        private Properties optionalProperties;
        private List<String> tablesToSkipData = new ArrayList<>();
        private List<String> tablesToSkipSchema = Collections.emptyList();
        private String skipTableHandlerClass;
        private String sanityTesterClass;
        private PasswordProvider passwordProvider = new DefaultPasswordProvider();
        private MigrationType migrationType = MigrationType.UPGRADE;
        /**
         * Defaults to DefaultArchiver's name, so the archiver is loaded reflectively unless an
         * instance is set.
         */
        private String archiverClass = DefaultArchiver.class.getName();
        private boolean logSummary = true;
        private final ArrayList<DBHandler> oldDBHandlers = new ArrayList<>();
        private final ArrayList<DBHandler> newDBHandlers = new ArrayList<>();
        private boolean testSanity = true;
        private ArrayList<Configuration> modifiedConfigurationList = new ArrayList<>();
        private Function<Configuration, String> configurationHandler = null;
        /**
         * Starts as a no-op so that addPrivilegeHandler can always chain onto it with andThen.
         */
        private BiConsumer<MigrationConfig, Path> privilegeHandler = (migrationConfig, path) -> {};

        /**
         * Besides the setters, MigrationConfig writes these component fields during construction
         * or lazy lookup.
         */
        private Archiver archiver;
        private SkipTableHandler skipTableHandler;
        private DeferredTableProvider deferredTableProvider;
        private PostgreSQLSanity sanityTester;
        private SchemaProvider schemaProvider;
        private boolean disableSSL = false;
        private int jobCount = 20;

        public Builder setMinimumVersion(String minimumVersion){
            this.minimumVersion = minimumVersion;
            return this;
        }

        public Builder reuseDataDir(boolean reuseDataDir)
        {
            this.reuseDataDir = reuseDataDir;
            return this;
        }

        public Builder ignoreOldDBShutDownState(boolean ignoreOldDBShutdownState)
        {
            this.ignoreOldDBShutdownState = ignoreOldDBShutdownState;
            return this;
        }

        public Builder setInitializeNonPG(boolean initializeNonPG)
        {
            this.initializeNonPG = initializeNonPG;
            return this;
        }

        public Builder setBackupLocation(String backupLocation)
        {
            this.backupLocation = backupLocation;
            return this;
        }

        public Builder setMoveDirectoryRetries(int moveDirectoryRetries)
        {
            this.moveDirectoryRetries = moveDirectoryRetries;
            return this;
        }

        public Builder setMigrationNotifier(MigrationNotifier migrationNotifier){
            this.migrationNotifier = migrationNotifier;
            return this;
        }

        public Builder setBuildLocation(String buildLocation){
            this.buildLocation = buildLocation;
            return this;
        }

        /**
         * A class name set here is loaded later by MigrationConfig, whereas an instance passed to
         * the other overload is used directly and wins if both are set.
         */
        public Builder setMigrationHandler(String migrationHandler) {
            this.migrationHandlerClass = migrationHandler;
            return this;
        }

        public Builder setMigrationHandler(PGMigrate migrationHandler) {
            this.migrationHandler = migrationHandler;
            return this;
        }

        /**
         * Handlers are kept in insertion order; nothing in this class invokes them.
         */
        public Builder addFallbackMigrationHandler(PGMigrate fallbackMigrationHandler) {
            this.fallbackMigrationHandlers.add(fallbackMigrationHandler);
            return this;
        }

        public Builder setJobCount(int jobCount)
        {
            this.jobCount = jobCount;
            return this;
        }

        public Builder setOptionalProperties(Properties optionalProperties) {
            this.optionalProperties = optionalProperties;
            return this;
        }

        /**
         * Replaces the whole list and keeps it by reference, so later changes the caller makes to
         * it are seen.
         */
        public Builder setTablesToSkipData(List<String> tablesToSkipData)
        {
            this.tablesToSkipData = tablesToSkipData;
            return this;
        }

        public Builder setTablesToSkipSchema(List<String> tablesToSkipSchema)
        {
            this.tablesToSkipSchema = tablesToSkipSchema;
            return this;
        }

        public Builder setSkipTableHandler(String skipTableHandler)
        {
            this.skipTableHandlerClass = skipTableHandler;
            return this;
        }

        public Builder setSanityTester(String sanityTester)
        {
            this.sanityTesterClass = sanityTester;
            return this;
        }

        public Builder setSkipTableHandler(SkipTableHandler skipTableHandler)
        {
            this.skipTableHandler = skipTableHandler;
            return this;
        }
        public Builder setSchemaProvider(SchemaProvider schemaProvider)
        {
            this.schemaProvider = schemaProvider;
            return this;
        }

        public Builder setSanityTester(PostgreSQLSanity sanityTester)
        {
            this.sanityTester = sanityTester;
            return this;
        }

        /**
         * Rejected here as well as in build(), so a null provider fails at the call that supplies
         * it.
         */
        public Builder setPasswordProvider(PasswordProvider passwordProvider){
            if(passwordProvider == null)
            {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }
            this.passwordProvider = passwordProvider;
            return this;
        }

        public Builder setMigrationType(MigrationType migrationType){
            this.migrationType = migrationType;
            return this;
        }

        public Builder setArchiverClass(String classPath)
        {
            this.archiverClass = classPath;
            return this;
        }

        public Builder setArchiver(Archiver archiver)
        {
            this.archiver = archiver;
            return this;
        }

        public Builder setLogSummary(boolean logSummary)
        {
            this.logSummary = logSummary;
            return this;
        }

        public Builder addOldDBHandler(DBHandler oldDBHandlerClass)
        {
            this.oldDBHandlers.add(oldDBHandlerClass);
            return this;
        }

        public Builder addNewDBHandler(DBHandler newDBHandlerClass)
        {
            this.newDBHandlers.add(newDBHandlerClass);
            return this;
        }

        public Builder setTestSanity(boolean testSanity)
        {
            this.testSanity = testSanity;
            return this;
        }

        public Builder setModifiedConfigurations(ArrayList<Configuration> modifiedConfigurationList) {
            this.modifiedConfigurationList = modifiedConfigurationList;
            return this;
        }

        public Builder setConfigurationHandler(Function<Configuration, String> configurationHandler) {
            this.configurationHandler = configurationHandler;
            return this;
        }

        /**
         * Appends instead of replacing: handlers run in the order they were added, after the
         * initial no-op, and BiConsumer.andThen throws NullPointerException for a null argument.
         */
        public Builder addPrivilegeHandler(BiConsumer<MigrationConfig, Path> privilegeHandler) {
            this.privilegeHandler = this.privilegeHandler.andThen(privilegeHandler);
            return this;
        }

        public Builder setDisableSSL(boolean disableSSL){
            this.disableSSL = disableSSL;
            return this;
        }

        public Builder setDeferredTableProvider(DeferredTableProvider deferredTableProvider){
            this.deferredTableProvider = deferredTableProvider;
            return this;
        }

        /**
         * Validates only the migration type and the password provider. Class names are resolved in
         * the MigrationConfig constructor, so load failures surface from this call as
         * ConfigurationException.
         */
        public MigrationConfig build() throws ConfigurationException
        {
            if(this.migrationType == null)
            {
                throw new UnsupportedOperationException("Migration Type is not initialized");
            }
            if(this.passwordProvider == null)
            {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }

            return new MigrationConfig(this);
        }

        /**
         * Keeps the caller's Properties by reference, and the config copies it only when build()
         * runs, so changes made before then are seen.
         */
        public Builder(Properties srcDbParams)
        {
            this.srcDbParams = srcDbParams;
        }


            /**
             * The source and optional properties pass through
             * MigrationUtil.maskSensitiveProperties before printing, and list-valued handlers are
             * shown as comma-joined class names.
             */
            @Override
            public String toString() {
                return "srcDbParams=" + MigrationUtil.maskSensitiveProperties(srcDbParams) +
                        "\n reuseDataDir=" + reuseDataDir +
                        "\n ignoreOldDBShutdownState=" + ignoreOldDBShutdownState +
                        "\n initializeNonPG=" + initializeNonPG +
                        "\n backupLocation='" + backupLocation + '\'' +
                        "\n moveDirectoryRetries=" + moveDirectoryRetries +
                        "\n minimumVersion=" + minimumVersion +
                        "\n migrationNotifier=" + migrationNotifier +
                        "\n buildLocation='" + buildLocation + '\'' +
                        "\n migrationHandler='" + migrationHandler + '\'' +
                        "\n fallbackMigrationHandlers='" + fallbackMigrationHandlers.stream().map(fbHandler -> fbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                        "\n schemaProvider='" + schemaProvider + '\'' +
                        "\n jobCount=" + jobCount + "'" +
                        "\n disableSSL=" + disableSSL + "'" +
                        "\n optionalProperties=" + (optionalProperties == null ? null : MigrationUtil.maskSensitiveProperties(optionalProperties)) +
                        "\n tablesToSkipData=" + tablesToSkipData +
                        "\n tablesToSkipSchema=" + tablesToSkipSchema +
                        "\n skipTableHandler='" + skipTableHandler + '\'' +
                        "\n sanityTester='" + sanityTester + '\'' +
                        "\n passwordProvider='" + passwordProvider + '\'' +
                        "\n migrationType=" + migrationType +
                        "\n archiverClass='" + archiverClass + '\'' +
                        "\n oldDBHandlerClasses='" + oldDBHandlers.stream().map(dbHandler -> dbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                        "\n newDBHandlerClasses='" + newDBHandlers.stream().map(dbHandler -> dbHandler.getClass().getName()).collect(Collectors.joining(",")) + '\'' +
                        "\n testSanity='" + testSanity + '\'' +
                        "\n logSummary=" + logSummary +
                        '}';
            }
        }


}
