package oracle.dbtools.common.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Parses URIs with an unchecked failure.
 */
public final class URIs {

    private URIs() {
    }

    /**
     * @throws IllegalURIException when the text is not a valid URI
     */
    public static URI create(String text) {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalURIException(e);
        }
    }

    /**
     * The text of a URI that is parsed only when asked.
     */
    public static final class URIText {

        public URIText(String text) {
            this.text = text;
        }

        /**
         * @throws IllegalURIException when the text is not a valid URI
         */
        public URI toURI() {
            return create(text);
        }

        @Override
        public String toString() {
            return text;
        }

        private final String text;
    }

    /**
     * Text that is not a valid URI.
     */
    public static class IllegalURIException extends IllegalArgumentException {

        public IllegalURIException(URISyntaxException cause) {
            super(cause.getMessage(), cause);
        }

        private static final long serialVersionUID = 1L;
    }
}
