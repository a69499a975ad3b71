package oracle.dbtools.signin;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * What an access token grants: the data source, the principal it acts as, and the path that the
 * sign-in with the token goes on to.
 */
final class AccessTokenPayload {

    AccessTokenPayload(DataSourceIdentifier id, RoleBasedPrincipal principal, String redirectPath) {
        this.id = id;
        this.principal = principal;
        this.redirectPath = redirectPath;
    }

    final DataSourceIdentifier id;
    final RoleBasedPrincipal principal;
    final String redirectPath;
}
