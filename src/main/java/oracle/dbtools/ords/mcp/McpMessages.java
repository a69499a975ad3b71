/*
 * Resolves MCP message keys to localized text from the resource bundle named by BUNDLE_NAME.
 * Callers either wrap a key in a TranslatableMessage through from, or look its text up at once
 * through getString, format or getInteger. Those immediate lookups all go through one shared
 * instance, whose bundle is loaded once, at class initialization, for the default locale of that
 * moment. A key that is missing from the bundle comes back as the key wrapped in exclamation marks
 * rather than as an exception.
 */
package oracle.dbtools.ords.mcp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class McpMessages {

    /**
     * Every message key below is a constant whose value equals its own name, so a key constant,
     * its bundle entry and its missing-key marker such as !MCP_ERROR! all read the same.
     */
    public static final String TOOL_ARGUMENT_UNSUPPORTED = "TOOL_ARGUMENT_UNSUPPORTED";
    public static final String TOOL_EXECUTION_FAILED = "TOOL_EXECUTION_FAILED";
    public static final String UNABLE_TO_VALIDATE_SQL_RUN_COMMAND = "UNABLE_TO_VALIDATE_SQL_RUN_COMMAND";
    public static final String TOOL_ARGUMENT_ENUM = "TOOL_ARGUMENT_ENUM";
    public static final String MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED = "MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED";
    public static final String STATEMENTS_EXECUTED = "STATEMENTS_EXECUTED";
    public static final String CONNECTION_NOT_ESTABLISHED = "CONNECTION_NOT_ESTABLISHED";
    public static final String MCP_REQUEST_INVALID_PARAMS_INFO = "MCP_REQUEST_INVALID_PARAMS_INFO";
    public static final String METHOD_NOT_FOUND = "METHOD_NOT_FOUND";
    public static final String MCP_FEATURE_CONFIG_LOOKUP_FAILED = "MCP_FEATURE_CONFIG_LOOKUP_FAILED";
    public static final String INVALID_SQL_RUN_ARGUMENTS = "INVALID_SQL_RUN_ARGUMENTS";
    public static final String MCP_SHARED_CONTEXT_REQUIRED = "MCP_SHARED_CONTEXT_REQUIRED";
    public static final String TOOL_ARGUMENT_POSITIVE_INTEGER = "TOOL_ARGUMENT_POSITIVE_INTEGER";
    public static final String SQL_RUN_TOOL_DESCRIPTION = "SQL_RUN_TOOL_DESCRIPTION";
    public static final String PARSE_ERROR = "PARSE_ERROR";
    public static final String MCP_TOOL_EXECUTION_WARNING = "MCP_TOOL_EXECUTION_WARNING";
    public static final String UNAUTHORIZED_DATABASE = "UNAUTHORIZED_DATABASE";
    public static final String SQL_RUN_MODEL_ARGUMENT_DESCRIPTION = "SQL_RUN_MODEL_ARGUMENT_DESCRIPTION";
    public static final String MCP_UNKNOWN_TOOL_INFO = "MCP_UNKNOWN_TOOL_INFO";
    public static final String MCP_TOOL_EXECUTION_INFO = "MCP_TOOL_EXECUTION_INFO";
    public static final String MISSING_PARAMS = "MISSING_PARAMS";
    public static final String MCP_POOL_CACHE_REQUIRED = "MCP_POOL_CACHE_REQUIRED";
    public static final String MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION";
    public static final String MCP_JWK_IDENTIFIER_REQUIRED = "MCP_JWK_IDENTIFIER_REQUIRED";
    public static final String MCP_SHARED_CONTEXT_REQUIRED_FOR_STARTUP = "MCP_SHARED_CONTEXT_REQUIRED_FOR_STARTUP";
    public static final String MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION";
    public static final String MCP_HANDLER_CONFIGURED = "MCP_HANDLER_CONFIGURED";
    public static final String INVALID_SCHEMA_INFORMATION_ARGUMENTS = "INVALID_SCHEMA_INFORMATION_ARGUMENTS";
    public static final String UNABLE_TO_VALIDATE_MCP_SQL_COMMAND = "UNABLE_TO_VALIDATE_MCP_SQL_COMMAND";
    public static final String UNKNOWN_TOOL = "UNKNOWN_TOOL";
    public static final String UNKNOWN_OR_UNSUPPORTED_DATABASE = "UNKNOWN_OR_UNSUPPORTED_DATABASE";
    public static final String MCP_HANDLER_NOT_INITIALIZED = "MCP_HANDLER_NOT_INITIALIZED";
    public static final String SCHEMA_INFORMATION_LEVEL_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_LEVEL_ARGUMENT_DESCRIPTION";
    public static final String MISSING_INITIALIZE_PROTOCOL_VERSION = "MISSING_INITIALIZE_PROTOCOL_VERSION";
    public static final String MCP_REQUEST_PARSE_INFO = "MCP_REQUEST_PARSE_INFO";
    public static final String TOOL_ARGUMENTS_MUST_BE_OBJECT = "TOOL_ARGUMENTS_MUST_BE_OBJECT";
    public static final String TOOL_ARGUMENT_REQUIRED = "TOOL_ARGUMENT_REQUIRED";
    public static final String MCP_DUPLICATE_TOOL_NAME = "MCP_DUPLICATE_TOOL_NAME";
    public static final String DATABASE_LIST_TOOL_DESCRIPTION = "DATABASE_LIST_TOOL_DESCRIPTION";
    public static final String NO_JOBS_FOUND_WITH_ID = "NO_JOBS_FOUND_WITH_ID";
    public static final String SCHEMA_INFORMATION_FILTER_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_FILTER_ARGUMENT_DESCRIPTION";
    public static final String INVALID_CONTEXT_RETRIEVE_ARGUMENTS = "INVALID_CONTEXT_RETRIEVE_ARGUMENTS";
    public static final String BATCH_REQUESTS_UNSUPPORTED = "BATCH_REQUESTS_UNSUPPORTED";
    public static final String DATABASE_LIST_DATABASE_NAME_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASE_NAME_OUTPUT_DESCRIPTION";
    public static final String SCHEMA_INFORMATION_OBJECTS_LIST_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_OBJECTS_LIST_ARGUMENT_DESCRIPTION";
    public static final String DATABASE_LIST_DATABASE_DESCRIPTION_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASE_DESCRIPTION_OUTPUT_DESCRIPTION";
    public static final String MCP_INIT_SHARED_CONTEXT = "MCP_INIT_SHARED_CONTEXT";
    public static final String ONLY_SELECT_ALLOWED = "ONLY_SELECT_ALLOWED";
    public static final String MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION";
    public static final String MCP_INIT_WAITING_SHARED_CONTEXT = "MCP_INIT_WAITING_SHARED_CONTEXT";
    public static final String DATABASE_LIST_MODEL_ARGUMENT_DESCRIPTION = "DATABASE_LIST_MODEL_ARGUMENT_DESCRIPTION";
    public static final String SCHEMA_INFORMATION_MODEL_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_MODEL_ARGUMENT_DESCRIPTION";
    public static final String MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION";
    public static final String SQL_RUN_SQL_ARGUMENT_DESCRIPTION = "SQL_RUN_SQL_ARGUMENT_DESCRIPTION";
    public static final String MCP_ACCESS_UNAVAILABLE = "MCP_ACCESS_UNAVAILABLE";
    public static final String MCP_ERROR = "MCP_ERROR";
    public static final String TOOL_ARGUMENT_NUMBER = "TOOL_ARGUMENT_NUMBER";
    public static final String DATABASE_LIST_NAME_ARGUMENT_DESCRIPTION = "DATABASE_LIST_NAME_ARGUMENT_DESCRIPTION";
    public static final String SCHEMA_INFORMATION_TOOL_DESCRIPTION = "SCHEMA_INFORMATION_TOOL_DESCRIPTION";
    public static final String MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION = "MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION";
    public static final String MCP_FEATURE_SETTING_DESCRIPTION = "MCP_FEATURE_SETTING_DESCRIPTION";
    public static final String MISSING_TOOL_NAME = "MISSING_TOOL_NAME";
    public static final String TOOL_ARGUMENT_TYPE = "TOOL_ARGUMENT_TYPE";
    public static final String SCHEMA_INFORMATION_DATABASE_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_DATABASE_ARGUMENT_DESCRIPTION";
    public static final String INVALID_REQUEST = "INVALID_REQUEST";
    public static final String SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION = "SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION";
    public static final String DATABASE_DISCOVERY_FAILURE = "DATABASE_DISCOVERY_FAILURE";
    public static final String MCP_ROLE_SETTING_DESCRIPTION = "MCP_ROLE_SETTING_DESCRIPTION";
    public static final String MCP_TOOL_EXECUTION_SEVERE = "MCP_TOOL_EXECUTION_SEVERE";
    public static final String DATABASE_LIST_SHOW_DETAILS_ARGUMENT_DESCRIPTION = "DATABASE_LIST_SHOW_DETAILS_ARGUMENT_DESCRIPTION";
    public static final String MCP_SCOPE_SETTING_DESCRIPTION = "MCP_SCOPE_SETTING_DESCRIPTION";
    public static final String DATABASE_LIST_DATABASES_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASES_OUTPUT_DESCRIPTION";
    public static final String MCP_INIT_FALLBACK_CONTEXT = "MCP_INIT_FALLBACK_CONTEXT";
    public static final String MCP_INIT_START = "MCP_INIT_START";
    public static final String MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION";

    /**
     * Base name of the properties bundle; ResourceBundle resolves locale-specific variants of it
     * and falls back through parent bundles to this base.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.ords.mcp.McpMessages";

    /**
     * Created eagerly during class initialization, so the bundle is loaded once. If the bundle
     * cannot be found, ResourceBundle.getBundle throws MissingResourceException and class
     * initialization fails.
     */
    private static final McpMessages INSTANCE = new McpMessages();

    private final ResourceBundle m_bundle;

    private McpMessages() {
        // Uses the default locale as it is at construction, with this class's own loader; later
        // changes to the default locale do not affect this instance.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                this.getClass().getClassLoader());
    }

    /**
     * Builds a message with no arguments by delegating to the varargs overload with an empty
     * array.
     */
    public static TranslatableMessage from(String messageId) {
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        // Does no lookup here; it only packages this class, the key and the arguments into a
        // TranslatableMessage.
        return new TranslatableMessage(McpMessages.class, messageId, "", arguments);
    }

    /**
     * Instance hook behind getString, and also the source of the raw text that getIntegerImpl
     * parses.
     */
    protected String getStringImpl(String key) {
        try {
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key degrades to a visible marker instead of failing, e.g. an absent key
            // MCP_ERROR yields !MCP_ERROR!.
            return '!' + key + '!';
        }
    }

    /**
     * Uses the default locale to look up the message.
     */
    public static String getString(String key) {
        // Delegates to the shared instance, so the text always comes from the bundle loaded at
        // class initialization, whatever locale the caller is using.
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Shortcut for getString.
     */
    public static String get(String key) {
        return getString(key);
    }

    protected String formatImpl(String key, Object... arguments) {
        try {
            // MessageFormat fills {0}, {1} and so on from the arguments, e.g. the pattern {0}
            // tools with the argument "3" gives 3 tools. MessageFormat treats single quotes in a
            // bundle pattern as escapes, so a literal apostrophe must be doubled.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            // Only a missing key is caught here; a malformed pattern still makes MessageFormat
            // throw IllegalArgumentException.
            return '!' + key + '!';
        }
    }

    /**
     * Shortcut for formatted text.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public final Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        // A single letter is returned as its character code
        if (s.length()== 1 && Character.isLetter(s.charAt(0))) {
            // A single letter such as A is returned as its character code, 65, rather than being
            // parsed as a number.
            return (int) s.charAt(0);
        } else {
            // Any other value must be a decimal integer. Otherwise Integer.valueOf throws
            // NumberFormatException, and that includes the !key! marker returned for a missing
            // key.
            return Integer.valueOf(s);
        }
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Returns this bundle for the given locale, or for the default locale when
     * the locale is null.
     */
    public static ResourceBundle getBundle(Locale locale) {
        // Loads the bundle anew for the given locale instead of returning the shared instance's
        // bundle, using the same class loader as the constructor. A null locale falls back to the
        // default locale at call time.
        return ResourceBundle.getBundle(BUNDLE_NAME,
                locale == null ? Locale.getDefault() : locale,
                McpMessages.class.getClassLoader());
    }

    /**
     * Returns this bundle loaded for the default locale.
     */
    public static ResourceBundle getBundle() {
        // Returns the shared bundle, which stays bound to the default locale as it was at class
        // initialization.
        return INSTANCE.m_bundle;
    }
}
