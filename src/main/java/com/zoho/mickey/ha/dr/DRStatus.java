/*
 * Result of a DR takeover or migration: a status code and message, plus either the server IP it
 * concerns or the servers whose migration failed, depending on which constructor built it.
 */
package com.zoho.mickey.ha.dr;

import java.util.ArrayList;
import java.util.List;

public class DRStatus {

    private final DRStatusCode drStatusCode;
    private final String message;
    /**
     * Stays null unless the server-IP constructor is used.
     */
    private String serverIP = null;
    /**
     * Starts empty, so the other two constructors leave an empty list rather than null; the list
     * constructor stores the caller's list itself.
     */
    private List<String> migrationFailedserverIPList = new ArrayList<>();

    public DRStatus(DRStatusCode drStatusCode, String message) {
        this.drStatusCode = drStatusCode;
        this.message = message;
    }

    public DRStatus(DRStatusCode drStatusCode, String serverIP, String message) {
        this.drStatusCode = drStatusCode;
        this.serverIP = serverIP;
        this.message = message;
    }

    public DRStatus(DRStatusCode drStatusCode, List<String> migrationFailedserverIPList, String message) {
        this.drStatusCode = drStatusCode;
        this.migrationFailedserverIPList = migrationFailedserverIPList;
        this.message = message;
    }

    public DRStatusCode getDrStatusCode() {
        return drStatusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getServerIP() {
        return serverIP;
    }

    public List<String> getMigrationFailedserverIPList() {
        return migrationFailedserverIPList;
    }
}
