package oracle.dbtools.onprem;

/**
 * The ways an on-premises identity provider proves who a user is.
 */
public enum Protocol {
    /** The user brings an authorization code that is redeemed at the provider. */
    AUTH_CODE_FLOW,
    /** The user brings a token of the provider that is checked here. */
    TOKEN_EXCHANGE
}
