package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * One way of establishing a user with an identity provider.
 */
public interface AuthProtocol {

    /**
     * @return the provider's token of the user
     */
    String getToken();

    /**
     * @return the user's profile as the provider vouches for it
     */
    JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException;
}
