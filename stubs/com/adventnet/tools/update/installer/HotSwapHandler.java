/*
 * Stand-in for the installer's hot-swap handler contract (com.adventnet.tools.update.installer.HotSwapHandler),
 * outside code that no registry serves. Only the members this project calls are here.
 */
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface HotSwapHandler {

    /** Whether the patch described by its inf.xml may be hot swapped. */
    boolean allowPatchUpgrade(XmlData infXmlData) throws Exception;

    void preInvoke() throws Exception;

    void postInvoke() throws Exception;

    void revertPreInvoke(Throwable cause) throws Exception;

    void revertPostInvoke(Throwable cause) throws Exception;
}
