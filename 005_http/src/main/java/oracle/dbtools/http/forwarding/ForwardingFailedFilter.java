package oracle.dbtools.http.forwarding;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Handles failed forwards; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class ForwardingFailedFilter {
}
