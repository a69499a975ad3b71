package oracle.dbtools.http.forwarding;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Requests forwarded inside the program; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ForwardedRequestsProvider {
}
