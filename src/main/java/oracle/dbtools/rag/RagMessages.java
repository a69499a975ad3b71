/*
 * Resolves plugin message keys against the RagMessages resource bundle, which is loaded once from
 * this class's loader for the JVM default locale and held by a single private instance. The public
 * constants are the keys. Static methods delegate to that instance for plain lookup, MessageFormat
 * formatting and integer parsing. They return either the text or, when the key is absent, the key
 * wrapped in exclamation marks. The from methods instead package a key and its arguments as a
 * TranslatableMessage.
 */
package oracle.dbtools.rag;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Localized messages for the ORDS RAG plugin.
 */
public class RagMessages {
/**
 * Each constant's value equals its name and serves as a bundle key, so changing a value requires
 * the matching bundle entry to change with it.
 */
public static final String OCI_EMBEDDING_REQUEST_FAILED = "OCI_EMBEDDING_REQUEST_FAILED";
public static final String UNEXPECTED_EMBEDDING_DIMENSION = "UNEXPECTED_EMBEDDING_DIMENSION";
public static final String EXPECTED_OCI_EMBEDDING_COUNT = "EXPECTED_OCI_EMBEDDING_COUNT";
public static final String PHYSICAL_TABLE_TABLESPACE_QUOTA_REQUIRED = "PHYSICAL_TABLE_TABLESPACE_QUOTA_REQUIRED";
public static final String RAG_EMBEDDING_TABLE_NOT_FOUND_FOR_DOCUMENT_CREATE = "RAG_EMBEDDING_TABLE_NOT_FOUND_FOR_DOCUMENT_CREATE";
public static final String INSTANCE_METADATA_READ_FAILED = "INSTANCE_METADATA_READ_FAILED";
public static final String TABLE_NAME_SIMPLE_IDENTIFIER = "TABLE_NAME_SIMPLE_IDENTIFIER";
public static final String REGISTERED_TABLE_PROVIDER_MISMATCH = "REGISTERED_TABLE_PROVIDER_MISMATCH";
public static final String UNSUPPORTED_UPLOAD_CONTENT_TYPE = "UNSUPPORTED_UPLOAD_CONTENT_TYPE";
public static final String FILE_NAME_REQUIRED = "FILE_NAME_REQUIRED";
public static final String UPLOADED_DOCUMENT_NO_TEXT = "UPLOADED_DOCUMENT_NO_TEXT";
public static final String OCI_EMBEDDING_GENERATION_FAILED = "OCI_EMBEDDING_GENERATION_FAILED";
public static final String RAG_OCI_AUTH_PROVIDER_UNSUPPORTED = "RAG_OCI_AUTH_PROVIDER_UNSUPPORTED";
public static final String INSTANCE_PRINCIPAL_COMPARTMENT_UNRESOLVED = "INSTANCE_PRINCIPAL_COMPARTMENT_UNRESOLVED";
public static final String RAG_SERVING_TYPE_UNSUPPORTED = "RAG_SERVING_TYPE_UNSUPPORTED";
public static final String UPLOADED_DOCUMENT_TOO_LARGE = "UPLOADED_DOCUMENT_TOO_LARGE";
public static final String RAG_PROVIDER_MUST_RESOLVE_TO_OCI = "RAG_PROVIDER_MUST_RESOLVE_TO_OCI";
public static final String OPERATION_REQUIRED = "OPERATION_REQUIRED";
public static final String PHYSICAL_TABLE_VECTOR_TABLESPACE_UNSUPPORTED = "PHYSICAL_TABLE_VECTOR_TABLESPACE_UNSUPPORTED";
public static final String OCI_EMBEDDING_DIMENSION_FAILED = "OCI_EMBEDDING_DIMENSION_FAILED";
public static final String CREATED_TABLE_RELOAD_FAILED = "CREATED_TABLE_RELOAD_FAILED";
public static final String PHYSICAL_TABLE_NAME_ALREADY_USED = "PHYSICAL_TABLE_NAME_ALREADY_USED";
public static final String RAG_DOCUMENT_NOT_FOUND = "RAG_DOCUMENT_NOT_FOUND";
public static final String PHYSICAL_TABLE_TABLESPACE_QUOTA_EXCEEDED = "PHYSICAL_TABLE_TABLESPACE_QUOTA_EXCEEDED";
public static final String METADATA_INITIALIZATION_FAILED = "METADATA_INITIALIZATION_FAILED";
public static final String CHUNKS_EMBEDDINGS_SIZE_MISMATCH = "CHUNKS_EMBEDDINGS_SIZE_MISMATCH";
public static final String UNSUPPORTED_UNWRAP = "UNSUPPORTED_UNWRAP";
public static final String PHYSICAL_TABLE_CREATE_FAILED = "PHYSICAL_TABLE_CREATE_FAILED";
public static final String REGISTERED_TABLE_MODEL_MISMATCH = "REGISTERED_TABLE_MODEL_MISMATCH";
public static final String DOCUMENT_VECTOR_WRITE_FAILED = "DOCUMENT_VECTOR_WRITE_FAILED";
public static final String INVALID_EMBEDDING_DIMENSION = "INVALID_EMBEDDING_DIMENSION";
public static final String RAG_COMPARTMENT_ID_INVALID = "RAG_COMPARTMENT_ID_INVALID";
public static final String RAG_PHYSICAL_VECTOR_TABLE_NOT_FOUND = "RAG_PHYSICAL_VECTOR_TABLE_NOT_FOUND";
public static final String CREATED_DOCUMENT_RELOAD_FAILED = "CREATED_DOCUMENT_RELOAD_FAILED";
public static final String EMBEDDING_MODEL_NAME_REQUIRED = "EMBEDDING_MODEL_NAME_REQUIRED";
public static final String RAG_EMBEDDING_TABLE_NOT_FOUND = "RAG_EMBEDDING_TABLE_NOT_FOUND";
public static final String TABLE_ID_POSITIVE = "TABLE_ID_POSITIVE";
public static final String PARENT_LOGGER_UNSUPPORTED = "PARENT_LOGGER_UNSUPPORTED";
public static final String DOCUMENT_CREATE_TABLE_REQUIRED = "DOCUMENT_CREATE_TABLE_REQUIRED";
public static final String REGISTERED_TABLE_DIMENSION_MISMATCH = "REGISTERED_TABLE_DIMENSION_MISMATCH";
public static final String RAG_EMBEDDING_TABLE_ALREADY_REGISTERED = "RAG_EMBEDDING_TABLE_ALREADY_REGISTERED";
public static final String OCI_PROFILE_COMPARTMENT_REQUIRED = "OCI_PROFILE_COMPARTMENT_REQUIRED";
public static final String RAG_UPLOAD_MAX_BYTES_INVALID = "RAG_UPLOAD_MAX_BYTES_INVALID";
public static final String RAG_DISABLED = "RAG_DISABLED";
public static final String UPLOADED_DOCUMENT_NO_CHUNKS = "UPLOADED_DOCUMENT_NO_CHUNKS";
public static final String ID_NUMERIC = "ID_NUMERIC";
public static final String RAG_PROFILE_EMBEDDING_MODEL_REQUIRED = "RAG_PROFILE_EMBEDDING_MODEL_REQUIRED";
public static final String RAG_EMBEDDING_TABLE_NOT_FOUND_FOR_UPLOAD = "RAG_EMBEDDING_TABLE_NOT_FOUND_FOR_UPLOAD";

    private static final String BUNDLE_NAME = "oracle.dbtools.rag.RagMessages";
    private final ResourceBundle m_bundle;
    /**
     * Created during class initialization. If the bundle cannot be found, ResourceBundle.getBundle
     * throws MissingResourceException and loading this class fails.
     */
    private static final RagMessages INSTANCE = new RagMessages();

    private RagMessages()
    {
        
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), RagMessages.class.getClassLoader());
    }

    /**
     * Delegates with an empty argument array, so calling it gives the same TranslatableMessage as
     * calling the varargs overload with no arguments.
     */
    public static TranslatableMessage from(String messageId) {
        return from(messageId, new Object[0]);
    }

    public static TranslatableMessage from(String messageId, Object... arguments) {
        return new TranslatableMessage(RagMessages.class, messageId, "", arguments);
    }

    /**
     * Returns the bundle text, or a marker such as !RAG_DISABLED! when the key is missing, so an
     * absent key never throws here and the gap stays visible in the output.
     */
    protected String getStringImpl(String key)
    {
        try
        {
            return m_bundle.getString(key);
        }
        catch(MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
    
    public static String getString(String key)
    {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key)
    {
        return getString(key);
    }

    /**
     * Fills positional placeholders such as {0} using MessageFormat, so a pattern such as Table
     * {0} not found with argument T1 yields Table T1 not found. A missing key returns the !key!
     * marker and drops the arguments.
     */
    protected String formatImpl(String key, Object... arguments)
    {
        try
        {
            return MessageFormat.format(m_bundle.getString(key), arguments);
        }
        catch(MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
    
    public static String format(String key, Object... arguments)
    {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * A value that is exactly one letter is returned as that character's code, so A gives 65.
     * Anything else is parsed as a decimal integer, which throws NumberFormatException on
     * non-numeric text, including the !key! marker for a missing key.
     */
    public final Integer getIntegerImpl(String key)
    {
        String s = getStringImpl(key);
        if (s.length() == 1 && Character.isLetter(s.charAt(0)))
            return new Integer(s.charAt(0));
        else
            return Integer.valueOf(s);
    }

    public static Integer getInteger(String key)
    {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Loads the bundle for the given locale on every call, falling back to the JVM default locale
     * when locale is null, instead of reusing the cached bundle.
     */
    public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME,
                locale == null ? Locale.getDefault() : locale,
                RagMessages.class.getClassLoader());
    }

    /**
     * Returns the bundle cached at class initialization, which is fixed to the default locale in
     * effect at that time.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
}
