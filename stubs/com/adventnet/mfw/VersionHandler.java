// Stand-in for the framework's contract of the class (named by the persistence configuration
// "VersionHandler") that tells the product's build number.
package com.adventnet.mfw;

public interface VersionHandler {

    long getCurrentBuildNumber();
}
