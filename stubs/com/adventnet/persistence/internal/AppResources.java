// Stand-in for the persistence framework's application resources; only the server home.
package com.adventnet.persistence.internal;

public class AppResources {

    /**
     * Home directory of the installation, from the "server.home" system property (default ".").
     */
    public static final String SERVER_HOME = System.getProperty("server.home", ".");
}
