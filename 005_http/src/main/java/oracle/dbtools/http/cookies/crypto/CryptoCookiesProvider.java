package oracle.dbtools.http.cookies.crypto;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypted cookies; registered by HttpModule, with no behaviour of its own yet.
 */
@Provides
public class CryptoCookiesProvider {
}
