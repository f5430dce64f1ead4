/*
 * Stand-in for the product framework's messenger (com.adventnet.mfw.message.Messenger), outside
 * code that no registry serves: an in-process publish/subscribe by topic name. Listeners are called
 * on the publishing thread, in the order they subscribed; a listener that throws is logged and the
 * others still get the message. Only the members this project calls are here.
 */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<MessageListener>> TOPICS = new ConcurrentHashMap<>();

    private Messenger() {
    }

    /**
     * Adds the listener to the topic. The stand-in delivers every message in process, so the flag
     * and the selector that the framework takes are accepted and not used.
     */
    public static void subscribe(String topic, MessageListener listener, boolean inProcess, Object selector) {
        TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void publish(String topic, Object message) {
        for (MessageListener listener : TOPICS.getOrDefault(topic, List.of())) {
            try {
                listener.onMessage(message);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Listener " + listener.getClass().getName() + " failed on topic " + topic, e);
            }
        }
    }
}
