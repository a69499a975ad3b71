package oracle.dbtools.common.wallet;

import java.util.Collections;
import java.util.Map;

/**
 * Secrets kept apart from the settings, by name.
 */
public final class Wallet {

    public Wallet(Map<String, String> secrets) {
        this.secrets = Collections.unmodifiableMap(secrets);
    }

    /**
     * Null when the wallet holds no such secret.
     */
    public String secret(String name) {
        return secrets.get(name);
    }

    private final Map<String, String> secrets;
}
