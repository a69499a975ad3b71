/*
 * Gives static access to localized messages from one resource bundle. A single private instance is
 * created when the class loads, pointing the inherited MessagesBase at the bundle name and this
 * class's loader, and every static method delegates to that instance. The string constants are
 * message keys whose values equal their own names, and callers pass them to getString, get, format
 * or getInteger.
 */
package oracle.dbtools.rag.utils;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class UtilMessages extends MessagesBase {
    public static final String OCI_EMBED_BATCH_RETRY_GENERIC = "OCI_EMBED_BATCH_RETRY_GENERIC";
    public static final String OCI_EMBED_REQUEST_DONE = "OCI_EMBED_REQUEST_DONE";
    public static final String EMBEDDING_STORE_CREATION_FAILED = "EMBEDDING_STORE_CREATION_FAILED";
    public static final String OCI_EMBED_BATCH_RETRYING_IN = "OCI_EMBED_BATCH_RETRYING_IN";
    public static final String UNSUPPORTED_AUTH_MODE = "UNSUPPORTED_AUTH_MODE";
    public static final String OCI_EMBED_BATCH_RETRY = "OCI_EMBED_BATCH_RETRY";
    public static final String UNSUPPORTED_EMBEDDING_MODEL_CONFIG = "UNSUPPORTED_EMBEDDING_MODEL_CONFIG";
    public static final String OCI_EMBED_BATCH_NON_RETRYABLE = "OCI_EMBED_BATCH_NON_RETRYABLE";
    public static final String OCI_EMBED_BATCH_ALL_RETRIES_FAILED = "OCI_EMBED_BATCH_ALL_RETRIES_FAILED";
    public static final String OCI_EMBED_STARTUP_SUMMARY = "OCI_EMBED_STARTUP_SUMMARY";
    public static final String OCI_EMBED_FAILED_AFTER_RETRIES = "OCI_EMBED_FAILED_AFTER_RETRIES";
    public static final String FAILED_TO_LOAD_AI_CONFIG = "FAILED_TO_LOAD_AI_CONFIG";
    public static final String OCI_EMBED_INTERRUPTED_RETRY = "OCI_EMBED_INTERRUPTED_RETRY";
    public static final String GET_PARENT_LOGGER_NOT_IMPLEMENTED = "GET_PARENT_LOGGER_NOT_IMPLEMENTED";
    public static final String FAILED_TO_SAVE_AI_CONFIG = "FAILED_TO_SAVE_AI_CONFIG";
    public static final String OCI_EMBED_BATCH_DONE = "OCI_EMBED_BATCH_DONE";
    public static final String OCI_EMBED_SERVING_MODE = "OCI_EMBED_SERVING_MODE";
    public static final String OCI_CONFIG_FILE_NOT_FOUND = "OCI_CONFIG_FILE_NOT_FOUND";
    public static final String OCI_EMBED_CLIENT_CREATE_FAILED = "OCI_EMBED_CLIENT_CREATE_FAILED";
    public static final String FAILED_TO_LOAD_AI_CONFIG_AS_MAP = "FAILED_TO_LOAD_AI_CONFIG_AS_MAP";
    public static final String OCI_EMBED_PROCESSING_BATCH = "OCI_EMBED_PROCESSING_BATCH";
    public static final String UNABLE_TO_RESOLVE_OCI_PROFILE = "UNABLE_TO_RESOLVE_OCI_PROFILE";
    public static final String OCI_EMBED_TOTAL_DONE = "OCI_EMBED_TOTAL_DONE";
    public static final String OCI_EMBED_DIMENSION_DETECTED = "OCI_EMBED_DIMENSION_DETECTED";
    public static final String OCI_EMBED_EMPTY_RESPONSE = "OCI_EMBED_EMPTY_RESPONSE";
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    public static final String GET_CONNECTION_USERNAME_PASSWORD_NOT_IMPLEMENTED = "GET_CONNECTION_USERNAME_PASSWORD_NOT_IMPLEMENTED";
    public static final String FILE_NAME_MUST_NOT_BE_BLANK = "FILE_NAME_MUST_NOT_BE_BLANK";
    public static final String OCI_PROFILE_NOT_FOUND = "OCI_PROFILE_NOT_FOUND";
    public static final String OCI_EMBED_PROCESSING_TEXTS = "OCI_EMBED_PROCESSING_TEXTS";
    public static final String UNABLE_TO_UNWRAP = "UNABLE_TO_UNWRAP";

    /**
     * Base name of the bundle, which is located through the class loader passed in the
     * constructor.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.rag.utils.UtilMessages";
    /**
     * Created eagerly during class initialization, so the bundle is bound once and shared by all
     * callers of the static methods.
     */
    private static final UtilMessages INSTANCE = new UtilMessages();

    /**
     * The constructor is private, so INSTANCE is the only object. This class's own loader is
     * passed so the bundle is searched where this class was loaded.
     */
    private UtilMessages() {
        super(BUNDLE_NAME, UtilMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias for getString that forwards the same key.
     */
    public static String get(final String key) {
        return getString(key);
    }

    /**
     * The varargs are forwarded as an array to formatImpl, which fills them into the message found
     * under key.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns the boxed Integer that the inherited getIntegerImpl yields for key.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
