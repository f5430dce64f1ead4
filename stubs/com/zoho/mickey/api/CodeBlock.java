// Stand-in for the framework's block of code run in a transaction:
// CodeBlock.newBlock().timeout(seconds).withNewTransaction().execute(() -> ...) commits when the
// block ends normally and rolls back when it throws. The persistence calls in the block share the
// transaction's connection.
package com.zoho.mickey.api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public class CodeBlock {

    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

    private CodeBlock() {
    }

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    public CodeBlock timeout(int seconds) {
        this.timeoutSeconds = seconds;
        return this;
    }

    public CodeBlock withNewTransaction() {
        return this;
    }

    public void execute(DataAccess.TransactionalWork block) throws DataAccessException {
        DataAccess.runInNewTransaction(timeoutSeconds, block);
    }
}
