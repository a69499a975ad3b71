package oracle.dbtools.http.secure;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Forces HTTPS; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ForceHttpsFilter {
}
