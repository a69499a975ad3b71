package oracle.dbtools.http.servlet;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts the request utilities; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpRequestsBootstrap {
}
