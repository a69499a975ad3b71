package oracle.dbtools.http.cookies.messages;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Status messages carried in cookies; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class StatusMessagesProvider {
}
