package org.norvedex.xfer.client;

/**
 * A reason of 0 means no special event. Only the three-argument constructor sets any other value.
 */
public class TransferClientException extends Exception {
    public static final int INVALID_HOST = 1;
    public static final int TIMEOUT = 2;
    /**
     * The field is package-private, so code in this package can change it after construction.
     */
    int reason = 0;

    public TransferClientException() {
    }

    public TransferClientException(String message) {
        super(message);
    }

    public TransferClientException(Throwable cause) {
        super(cause);
    }

    public TransferClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransferClientException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    /**
     * Use the constants defined in this class to get a reason code for special events like INVALID_HOST or TIMEOUT
     */
    public int getReason() {
        return reason;
    }
}
