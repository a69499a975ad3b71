package oracle.dbtools.http.forwarding;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Redirects for trailing slashes; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class TrailingSlashes {
}
