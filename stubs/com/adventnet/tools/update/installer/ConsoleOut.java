/*
 * Stand-in for the installer's console writer (com.adventnet.tools.update.installer.ConsoleOut),
 * outside code that no registry serves. Only the member this project calls is here.
 */
package com.adventnet.tools.update.installer;

public final class ConsoleOut {

    private ConsoleOut() {
    }

    /** Writes the line to standard output, which a service wrapper reads. */
    public static void println(String message) {
        System.out.println(message);
        System.out.flush();
    }
}
