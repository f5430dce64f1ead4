package com.zoho.autoupgrade;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The {@code AutoUpgrade} class listens for messages and manages the
 * lifecycle of the {@code DeltaAgent}. It checks for the "Server Started"
 * message and ensures that the {@code DeltaAgent} is only started once
 * during the application's lifecycle.
 * 
 * <p>This class implements {@link MessageListener} and overrides the
 * {@link #onMessage(Object)} method to handle incoming messages.</p>
 * 
 * <p>Usage example:
 * <pre>
 *     AutoUpgrade autoUpgrade = new AutoUpgrade();
 *     autoUpgrade.onMessage(someMessage);
 * </pre>
 * </p>
 * 
 * @see MessageListener
 * @see DeltaAgent
 */
@Deprecated
public class AutoUpgrade implements MessageListener 
{
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();
    
    /**
     * Handles incoming messages. If the message indicates that the server has started and the 
     * {@code DeltaAgent} is not already running, it creates a {@code DeltaAgent} and enables its wrapper filter.
     * 
     * @param msg The incoming message, expected to be a {@link Properties} object containing the key
     * "message" with the value "Server Started".
     */
    public void onMessage(Object msg) 
    {
        // Any message that is not a Properties object is ignored without logging, as is any
        // Properties message whose "message" value is not "Server Started".
        if (msg instanceof Properties) 
        {
            String message = ((Properties) msg).getProperty("message");
            // The comparison ignores case, and a missing "message" key gives null, which never
            // matches.
            if ("Server Started".equalsIgnoreCase(message)) 
            {
                // DeltaAgent.isRunning() guards against a second start, but the check and the
                // construction are not one atomic step.
                if (!DeltaAgent.isRunning())
                {
                    LOGGER.info("Server startup notification received in Delta Agent.");
                    DeltaAgent agentInstance = new DeltaAgent();
                    agentInstance.checkAndEnableWrapperFilter();
                }  
                else
                {
                    LOGGER.info("DeltaAgent already initialized and running, cannot initialize again.");
                } 
            }
        }
    }
    
}
