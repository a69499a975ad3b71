package oracle.dbtools.http.etags;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Entity tags of responses; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class EntityTagsProvider {
}
