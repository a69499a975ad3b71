package com.oracle.bmc.model;

/**
 * Stand-in for the OCI SDK's service error: a call that Oracle Cloud Infrastructure answered
 * with an HTTP error status.
 */
public class BmcException extends RuntimeException {

    private final int statusCode;

    public BmcException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    private static final long serialVersionUID = 1L;
}
