package oracle.dbtools.http.cookies;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Cookie headers; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpCookieHeaders {
}
