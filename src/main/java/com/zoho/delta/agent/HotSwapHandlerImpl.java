package com.zoho.delta.agent;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default hot-swap handler: it allows every patch and has nothing to do around the swap. A patch
 * that needs more brings its own version of this class in its hotswap.fjar, which redefines these
 * method bodies before the agent calls them; only the bodies can change.
 */
public class HotSwapHandlerImpl implements HotSwapHandler {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    @Override
    public boolean allowPatchUpgrade(XmlData infXmlData) {
        LOGGER.log(Level.INFO, "Default hot-swap handler allows the patch with handler {0}.", infXmlData.getHotSwapHandler());
        // Returning true lets every patch go ahead; the handler name is only logged.
        return true;
    }

    @Override
    public void preInvoke() {
        LOGGER.log(Level.FINE, "Default hot-swap handler: nothing to do before the swap.");
    }

    @Override
    public void postInvoke() {
        LOGGER.log(Level.FINE, "Default hot-swap handler: nothing to do after the swap.");
    }

    @Override
    public void revertPreInvoke(Throwable cause) {
        // The failure behind the revert is logged with its stack trace; nothing else is undone.
        LOGGER.log(Level.INFO, "Default hot-swap handler: nothing to undo before the swap.", cause);
    }

    @Override
    public void revertPostInvoke(Throwable cause) {
        // Same as revertPreInvoke: only the cause is logged.
        LOGGER.log(Level.INFO, "Default hot-swap handler: nothing to undo after the swap.", cause);
    }
}
