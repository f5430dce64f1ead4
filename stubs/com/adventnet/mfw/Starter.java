// Stand-in for the host server framework's starter; only the port check the migration uses.
package com.adventnet.mfw;

import java.io.IOException;
import java.net.ServerSocket;

public class Starter {

    /**
     * True when a server socket can be bound to the port on every interface, that is, nothing
     * listens there.
     */
    public static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
