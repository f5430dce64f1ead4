/*
 * Records the progress and outcome of a migration in one shared object reached through
 * getStatus(). Package code updates it through package-private setters as the migration advances,
 * while outside callers mostly read it; outside code can set only the sanity-failed tables,
 * failure reason and available schemas.
 */
package com.zoho.postgres.migrate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MigrationStatus
{
    /**
     * Created eagerly when the class loads. The constructor is package-private, so code outside
     * the package cannot create another instance.
     */
    static MigrationStatus status = new MigrationStatus();
    MigrationState state = MigrationState.INITIALIZED;
    private DBStatus preMigrationDBStatus = DBStatus.UNKNOWN;
    private DBStatus postMigrationDBStatus= DBStatus.UNKNOWN;
    private File oldDBLocation;
    private File newDBExtractedLocation;
    /**
     * List fields start as immutable empty lists, so getters return empty lists rather than null
     * until the setters run. These lists throw UnsupportedOperationException on add, so setters
     * replace them whole.
     */
    private List<String> tables = Collections.emptyList();
    private List<String> skipTables= Collections.emptyList();
    private List<String> availableSchemas= Collections.emptyList();
    private PGVersion oldVersion;
    private PGVersion newVersion;
    /**
     * Both stay 0 until their setters run.
     */
    long startTime;
    long endTime;
    private List<String> sanityFailedTables = Collections.emptyList();
    /**
     * Unlike the other lists, this one starts as a mutable ArrayList.
     */
    private List<DeferredTable> deferredTablesInfo = new ArrayList<>();
    /**
     * Null unless a failure has been recorded through setFailureReason.
     */
    private Throwable failureReason;

    MigrationStatus()
    {

    }

    public MigrationState getState(){return state;}
    void setState(MigrationState state){this.state = state;}
    void setPreMigrationDBStatus(DBStatus status){ this.preMigrationDBStatus = status;}
    void setPostMigrationDBStatus(DBStatus status){this.postMigrationDBStatus = status;}
    void setSkipTables(List<String> skipTables){this.skipTables = skipTables;}
    void setOldDBLocation(File oldDBLocation) {this.oldDBLocation = oldDBLocation;}
    void setNewDBExtractedLocation(File newDBExtractedLocation){this.newDBExtractedLocation = newDBExtractedLocation;}
    void setTables(List<String> tables) {this.tables = tables;}
    void setOldVersion(PGVersion oldVersion){this.oldVersion = oldVersion;}
    void setNewVersion(PGVersion newVersion) {this.newVersion = newVersion;}
    void setStartTime(long startTime){this.startTime = startTime;}
    void setEndTime(long endTime){this.endTime = endTime;}
    void setDeferredTablesInfo(List<DeferredTable> deferredTablesInfo){this.deferredTablesInfo = deferredTablesInfo;}
    public List<DeferredTable> getDeferredTablesInfo(){return deferredTablesInfo;}

    public void setFailureReason(Throwable failureReason) {
        this.failureReason = failureReason;
    }



    public DBStatus getPreMigrationDBStatus(){return preMigrationDBStatus;}
    public DBStatus getPostMigrationDBStatus(){return postMigrationDBStatus;}
    public static MigrationStatus getStatus(){return status;}
    public List<String> getSkipTables(){return skipTables;}
    public File getOldDBLocation(){return oldDBLocation;}
    public File getNewDBExtractedLocation(){return newDBExtractedLocation;}
    public List<String> getTables(){return tables;}
    public PGVersion getOldVersion(){return oldVersion;}
    public PGVersion getNewVersion(){return newVersion;}
    public long getStartTime(){return startTime;}
    public long getEndTime(){return endTime;}
    public void setSanityFailedTables(List<String> sanityFailedTables) {this.sanityFailedTables = sanityFailedTables;}
    public List<String> getSanityFailedTables(){return this.sanityFailedTables;}
    public Throwable getFailureReason() {
        return failureReason;
    }
    public List<String> getAvailableSchemas(){return availableSchemas;}
    public void setAvailableSchemas(List<String> availableSchemas){this.availableSchemas = availableSchemas;}
}
