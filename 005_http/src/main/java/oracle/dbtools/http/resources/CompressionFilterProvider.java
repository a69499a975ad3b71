package oracle.dbtools.http.resources;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compresses responses; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CompressionFilterProvider {
}
