/*
 * Stand-in for the installer's parsed patch descriptor (com.adventnet.tools.update.XmlData), outside
 * code that no registry serves. Built by UpdateManagerUtil.getInfXmlData from a patch's inf.xml.
 * Only the members this project calls are here.
 */
package com.adventnet.tools.update;

import java.util.Collections;
import java.util.List;

public class XmlData {

    private final String hotSwapHandler;
    private final List<String> hotSwapHandlerDependents;

    XmlData(String hotSwapHandler, List<String> hotSwapHandlerDependents) {
        this.hotSwapHandler = hotSwapHandler;
        this.hotSwapHandlerDependents = Collections.unmodifiableList(hotSwapHandlerDependents);
    }

    /** Class name of the patch's hot-swap handler, or null when the patch names none. */
    public String getHotSwapHandler() {
        return hotSwapHandler;
    }

    /** Patch entries the handler needs, in the order inf.xml lists them. */
    public List<String> getHotSwapHandlerDependents() {
        return hotSwapHandlerDependents;
    }
}
