package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Privilege mappings of request paths; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class PrivilegeMappingsProvider {
}
