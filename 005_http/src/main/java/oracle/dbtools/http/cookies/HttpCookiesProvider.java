package oracle.dbtools.http.cookies;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and writes cookies; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpCookiesProvider {
}
