/*
 * Passes the crypto agent to the secret-store base class; it adds nothing else for reading the
 * IDCS admin credentials.
 */
package oracle.dbtools.idcs;

import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;

/**
 * Reads the stored IDCS admin credentials.
 */
public class IDCSSecretStoreAdapter extends BAASSecretStoreAdapter {

    public IDCSSecretStoreAdapter(CryptoAgent crypto) {
        super(crypto);
    }
}
