package com.oracle.bmc.auth;

/**
 * Stand-in for the OCI SDK's authentication details provider: the credentials that sign calls to
 * Oracle Cloud Infrastructure, named by their key id ("tenancy/user/fingerprint").
 */
public interface BasicAuthenticationDetailsProvider {

    String getKeyId();
}
