package oracle.dbtools.idcs;

/**
 * An IDCS call that failed: the operation, the status IDCS answered (0 when it could not be
 * reached), the status to send to the client and a message safe to show it.
 */
public class IDCSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String operation;
    private final int originalStatus;
    private final int errorCode;

    public IDCSException(String operation, int originalStatus, int errorCode) {
        super(IDCSSafeMessages.clientMessage(errorCode));
        this.operation = operation;
        this.originalStatus = originalStatus;
        this.errorCode = errorCode;
    }

    public String getOperation() {
        return operation;
    }

    public int getOriginalStatus() {
        return originalStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getClientMessage() {
        return getMessage();
    }
}
