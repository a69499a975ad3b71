package oracle.dbtools.common.ecid;

import java.security.SecureRandom;
import java.util.Objects;

/**
 * An execution context id: the id that ties the log records and the error responses of one
 * request together.
 */
public final class ECID {

    private ECID(String value) {
        this.value = value;
    }

    /**
     * A new id of 16 random characters.
     */
    public static ECID random() {
        StringBuilder value = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            value.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return new ECID(value.toString());
    }

    /**
     * The id a client or an upstream server sent.
     */
    public static ECID of(String value) {
        return new ECID(Objects.requireNonNull(value));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ECID && ((ECID) obj).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    private final String value;

    private static final int LENGTH = 16;
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
}
