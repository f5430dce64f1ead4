// Stand-in for the persistence framework's contract of a tool run outside the server: the
// framework calls these hooks around runStandAlone.
package com.adventnet.persistence;

public interface StandAlone {

    void prePopulation() throws Exception;

    void postPopulation() throws Exception;

    void startDB() throws Exception;

    void loadModule(String moduleName) throws Exception;

    void populateServerStatus() throws Exception;

    void runStandAlone(String... args) throws Exception;

    void startServer() throws Exception;

    void stopDB() throws Exception;
}
