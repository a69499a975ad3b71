package oracle.dbtools.http.transport;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates the transport of requests; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class TransportValidation {
}
