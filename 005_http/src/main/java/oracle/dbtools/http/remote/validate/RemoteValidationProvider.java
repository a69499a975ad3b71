package oracle.dbtools.http.remote.validate;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates requests remotely; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class RemoteValidationProvider {
}
