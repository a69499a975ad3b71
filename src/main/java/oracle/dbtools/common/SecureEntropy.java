package oracle.dbtools.common;

import java.security.SecureRandom;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Random bytes for secrets: keys, session identifiers, nonces.
 */
@Provides
public class SecureEntropy {

    /**
     * @return {@code length} random bytes
     */
    public byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private final SecureRandom random = new SecureRandom();
}
