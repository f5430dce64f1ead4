/*
 * Checked exception for DR operations that carries a DRErrorCode along with its message.
 */
package com.zoho.mickey.ha.dr;

public class DRException extends Exception {

    DRErrorCode drErrorCode;
    /**
     * Returned by getMessage; it matches the message passed to super in both constructors.
     */
    String message;

    public DRException(DRErrorCode drErrorCode, String message) {
        super(message);
        this.drErrorCode = drErrorCode;
        this.message = message;
    }

    public DRException(DRErrorCode drErrorCode, String message, Throwable throwable) {
        super(message, throwable);
        this.drErrorCode = drErrorCode;
        this.message = message;
    }

    public DRErrorCode getDrErrorCode() {
        return drErrorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
