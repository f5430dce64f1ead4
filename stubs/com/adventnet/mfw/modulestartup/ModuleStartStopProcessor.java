// Stand-in for the framework's contract of a module's start and stop hooks, called in this order
// by the server's module start-up.
package com.adventnet.mfw.modulestartup;

public interface ModuleStartStopProcessor {

    void initialize() throws Exception;

    void preStartProcess() throws Exception;

    void postStartProcess() throws Exception;

    void stopProcess() throws Exception;
}
