package oracle.dbtools.http.auth.external;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A session carried in an HTTP header; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpHeaderSession {
}
