package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The identity domains of requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class IdentityDomains {
}
