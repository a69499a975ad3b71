package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import java.security.SecureRandom;

import oracle.dbtools.baas.crypto.BAASSecretHandler;

/**
 * An identity provider of a BAAS project: its stored credentials and the protocol by which a user
 * proves who they are.
 */
abstract class BAASAuthProvider {

    private final BAASSecretHandler credentials;
    private final AuthProtocol protocol;

    BAASAuthProvider(BAASSecretHandler credentials, AuthProtocol protocol) {
        this.credentials = credentials;
        this.protocol = protocol;
    }

    JsonObject getUserDetails() throws AuthProtocolException {
        return protocol.getUserDetails(credentials);
    }

    String getToken() {
        return protocol.getToken();
    }

    /**
     * A random password for a user that signs in through the provider and so never types one: 24
     * characters with upper and lower case letters, digits and a special character.
     */
    static String generatePassword() {
        StringBuilder password = new StringBuilder();
        for (String chars : new String[] { UPPER, LOWER, DIGITS, SPECIAL }) {
            password.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        String all = UPPER + LOWER + DIGITS + SPECIAL;
        while (password.length() < 24) {
            password.insert(RANDOM.nextInt(password.length() + 1), all.charAt(RANDOM.nextInt(all.length())));
        }
        return password.toString();
    }

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final String SPECIAL = "!#$%&*+-=?@^_";
    private static final SecureRandom RANDOM = new SecureRandom();
}
