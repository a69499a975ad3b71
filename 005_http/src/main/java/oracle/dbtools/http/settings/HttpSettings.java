package oracle.dbtools.http.settings;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The HTTP settings; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpSettings {
}
