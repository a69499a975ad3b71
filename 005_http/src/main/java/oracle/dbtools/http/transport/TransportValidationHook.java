package oracle.dbtools.http.transport;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates the transport at dispatch; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class TransportValidationHook {
}
