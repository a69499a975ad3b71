/*
 * Each constant holds the media type string returned by mediaType(), e.g. application/json for
 * JSON.
 */
package oracle.dbtools.common.mime;

/**
 * Media types the program writes.
 */
public enum ContentTypes {
    JSON("application/json");

    ContentTypes(String mediaType) {
        this.mediaType = mediaType;
    }

    public String mediaType() {
        return mediaType;
    }

    private final String mediaType;
}
