// Stand-in for the framework's console of tools run outside the server: prints to standard out.
package com.adventnet.mfw;

public class ConsoleOut {

    public static void println(String message) {
        System.out.println(message);
    }
}
