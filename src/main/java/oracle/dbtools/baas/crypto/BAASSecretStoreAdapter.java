package oracle.dbtools.baas.crypto;

import java.security.GeneralSecurityException;

/**
 * Turns the stored (encrypted) form of a secret into its plain text.
 */
public class BAASSecretStoreAdapter {

    private final CryptoAgent crypto;

    public BAASSecretStoreAdapter(CryptoAgent crypto) {
        this.crypto = crypto;
    }

    public String reveal(String stored) throws GeneralSecurityException {
        return crypto.decrypt(stored);
    }
}
