// Stand-in for the file sync toolkit's synchronizer contract.
package com.zoho.toolkit.filesync.internal;

import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

public interface FileSynchronizer {

    /**
     * Copies the entities of the sync; a tool that cannot be started fails with a
     * RuntimeException, a failed entry is reported in the result.
     */
    Result sync(SynchronizationBuilder synchronizationBuilder);
}
