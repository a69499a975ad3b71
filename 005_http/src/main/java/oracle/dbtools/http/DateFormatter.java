package oracle.dbtools.http;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Formats HTTP dates; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class DateFormatter {
}
