package oracle.dbtools.http.entrypoint;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The HTTP entry point; registered by HttpModule, with no behaviour of its own: requests go through the Dispatcher.
 */
@Provides
public class EntryPoint {
}
