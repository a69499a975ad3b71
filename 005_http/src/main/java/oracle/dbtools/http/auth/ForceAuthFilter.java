package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Forces authentication; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ForceAuthFilter {
}
