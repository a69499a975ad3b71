package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Metadata of dispatched resources; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class MetaDataFactory {
}
