package oracle.dbtools.http.cookies.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Guards cookie sessions against cross-site request forgery; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class DefaultSessionCSRFFilter {
}
