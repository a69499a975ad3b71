package oracle.dbtools.http.auth;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A constraint answered with an HTTP Basic challenge; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class HttpBasicChallengeConstraint {
}
