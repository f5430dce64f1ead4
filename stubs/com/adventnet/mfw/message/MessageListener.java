/*
 * Stand-in for the product framework's message listener (com.adventnet.mfw.message.MessageListener),
 * outside code that no registry serves. Only the member this project calls is here.
 */
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object msg);
}
