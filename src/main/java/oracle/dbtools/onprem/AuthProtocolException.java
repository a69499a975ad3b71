package oracle.dbtools.onprem;

/**
 * An identity provider flow failed: the HTTP status to answer, the protocol and the reason.
 */
public class AuthProtocolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final Protocol protocol;
    private final OnPremAuthMessages.Reason reason;

    public AuthProtocolException(int status, String message, Protocol protocol, OnPremAuthMessages.Reason reason) {
        super(message);
        this.status = status;
        this.protocol = protocol;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public OnPremAuthMessages.Reason getReason() {
        return reason;
    }
}
