package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Applies cross-origin rules at dispatch; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CORSDispatchHook {
}
