package oracle.dbtools.http.auth.external;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates access by an external container; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ExternalAccessValidationFilter {
}
