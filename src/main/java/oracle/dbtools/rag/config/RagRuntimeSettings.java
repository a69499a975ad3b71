/*
 * Holds the RAG profile read from named configuration values and normalizes each one at
 * construction. Text is trimmed, provider aliases collapse to OCI, serving types map to on-demand
 * or dedicated, and the upload limit is parsed to a positive byte count. Values that fail
 * normalization become null or -1 rather than throwing. The constructor then records the first
 * such problem, and requireValidProfile raises it as a bad request only when RAG is enabled. The
 * fingerprint helpers compare the configured model name with a stored name, which may or may not
 * carry an oci| prefix.
 */
package oracle.dbtools.rag.config;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagMessages;
import oracle.dbtools.rag.utils.RagRequestExceptions;
import oracle.dbtools.rag.utils.RagStrings;

@Provides(RagRuntimeSettings.class)
public final class RagRuntimeSettings {
  /**
   * Accepts compartment or tenancy identifiers of the form ocid1.compartment. or ocid1.tenancy.,
   * followed by a segment of lowercase letters, digits or hyphens, a dot, and any remaining text,
   * which is not checked.
   */
  private static final Pattern COMPARTMENT_OCID_PATTERN = Pattern.compile("^ocid1\\.(compartment|tenancy)\\.[a-z0-9-]+\\..+");
  private static final String OCI_FINGERPRINT_PREFIX = "oci|";
  private static final String OCI_PROVIDER = "OCI";
  private static final String SERVING_TYPE_DEDICATED = "dedicated";
  private static final String SERVING_TYPE_ON_DEMAND = "on-demand";

  private final boolean enabled;
  private final String embeddingModelName;
  private final String embeddingProvider;
  private final String compartmentId;
  private final String servingType;
  private final long uploadMaxBytes;
  private final ValidationError validationError;

  /**
   * The normalized fields must be assigned before validationError runs. It compares each raw
   * argument with the field derived from it, which is how it tells a blank setting apart from an
   * unrecognized one.
   */
  @Inject
  public RagRuntimeSettings(@Named("ai.rag.enabled") boolean enabled,
      @Optional @Named("ai.rag.profile.embeddingModelName") String embeddingModelName,
      @Optional @Named("ai.rag.profile.embeddingProvider") String embeddingProvider,
      @Optional @Named("ai.rag.profile.compartmentId") String compartmentId,
      @Optional @Named("ai.rag.profile.servingType") String servingType,
      @Optional @Named("ai.rag.upload.maxBytes") String uploadMaxBytes) {
    this.enabled = enabled;
    this.embeddingModelName = trimToNull(embeddingModelName);
    this.embeddingProvider = normalizeProvider(enabled, embeddingProvider);
    this.compartmentId = normalizeCompartmentId(enabled, compartmentId);
    this.servingType = normalizeServingType(servingType);
    this.uploadMaxBytes = normalizeUploadMaxBytes(uploadMaxBytes);
    this.validationError = validationError(enabled, embeddingProvider, compartmentId, servingType, uploadMaxBytes);
  }


  /**
   * These overloads fill in on-demand serving and a 52428800-byte (50 MiB) upload limit. The limit
   * is passed as text so it goes through the same parsing as a configured value.
   */
  public RagRuntimeSettings(boolean enabled, String embeddingModelName, String embeddingProvider, String compartmentId) {
    this(enabled, embeddingModelName, embeddingProvider, compartmentId, SERVING_TYPE_ON_DEMAND,
        Long.toString(52428800L));
  }


  public RagRuntimeSettings(boolean enabled, String embeddingModelName, String embeddingProvider, String compartmentId, String servingType) {
    this(enabled, embeddingModelName, embeddingProvider, compartmentId, servingType,
        Long.toString(52428800L));
  }

  public boolean enabled() {
    return enabled;
  }

  public String embeddingModelName() {
    return embeddingModelName;
  }

  public String embeddingProvider() {
    return embeddingProvider;
  }

  public String compartmentId() {
    return compartmentId;
  }

  public String servingType() {
    return servingType;
  }

  public long uploadMaxBytes() {
    return uploadMaxBytes;
  }

  public String modelFingerprint() {
    return modelFingerprint(embeddingModelName);
  }

  /**
   * Strips any oci| prefix from the stored value and requires an exact, case-sensitive match with
   * the configured name. For example, oci|model-a matches model-a, while a blank stored value, or
   * a missing configured name, is never compatible.
   */
  public boolean isModelFingerprintCompatible(String storedModelFingerprint) {
    String storedEmbeddingModelName = embeddingModelNameFromFingerprint(storedModelFingerprint);
    return storedEmbeddingModelName != null && storedEmbeddingModelName.equals(embeddingModelName);
  }

  public static String modelFingerprint(String embeddingModelName) {
    return trimToNull(embeddingModelName);
  }

  /**
   * Blank input gives null. The text oci| followed only by spaces also trims to null, so it counts
   * as having no model name.
   */
  public static String embeddingModelNameFromFingerprint(String storedModelFingerprint) {
    String normalizedStoredModelFingerprint = trimToNull(storedModelFingerprint);
    if (normalizedStoredModelFingerprint == null) {
      return null;
    }
    if (normalizedStoredModelFingerprint.startsWith(OCI_FINGERPRINT_PREFIX)) {
      return trimToNull(normalizedStoredModelFingerprint.substring(OCI_FINGERPRINT_PREFIX.length()));
    }
    return normalizedStoredModelFingerprint;
  }

  /**
   * Construction never throws, so a bad profile surfaces only through this method, and only when
   * RAG is enabled.
   */
  public void requireValidProfile() {
    if (enabled && validationError != null) {
      throw RagRequestExceptions.badRequest(validationError.messageId(), validationError.arguments());
    }
  }

  private static String normalizeProvider(boolean enabled, String value) {
    String normalized = trimToNull(value);
    // A blank provider defaults to OCI only when RAG is enabled. An unknown name becomes null,
    // which validationError reports.
    if (normalized == null) {
      return enabled ? OCI_PROVIDER : null;
    }
    // Aliases match without regard to case, so oci_generic and OCI-Generative-AI both resolve to
    // OCI.
    return switch (normalized.toUpperCase(Locale.ROOT)) {
      case "OCI", "OCI-GENERATIVE-AI", "OCI_GENERATIVE_AI", "OCI-GENERIC", "OCI_GENERIC" -> OCI_PROVIDER;
      default -> null;
    };
  }

  private static String normalizeCompartmentId(boolean enabled, String value) {
    String normalized = trimToNull(value);
    if (normalized == null) {
      return null;
    }
    // The OCID shape is checked only when RAG is enabled, so a disabled profile keeps whatever
    // non-blank text was configured.
    if (enabled && !COMPARTMENT_OCID_PATTERN.matcher(normalized).matches()) {
      return null;
    }
    return normalized;
  }

  private static String normalizeServingType(String value) {
    String normalized = trimToNull(value);
    if (normalized == null) {
      return SERVING_TYPE_ON_DEMAND;
    }
    // Case is ignored and underscores are treated as hyphens, so on_demand and On-Demand both map
    // to on-demand.
    return switch (normalized.toUpperCase(Locale.ROOT).replace('_', '-')) {
      case "ON-DEMAND" -> SERVING_TYPE_ON_DEMAND;
      case "DEDICATED" -> SERVING_TYPE_DEDICATED;
      default -> null;
    };
  }

  private static long normalizeUploadMaxBytes(String value) {
    String normalized = trimToNull(value);
    if (normalized == null) {
      // 50 MiB
      return 52428800L;
    }
    try {
      long parsed = Long.parseLong(normalized);
      // Zero, negative and non-numeric values, and numbers beyond Long.MAX_VALUE, all become -1,
      // which is the marker that validationError checks for.
      return parsed > 0 ? parsed : -1L;
    } catch (NumberFormatException e) {
      return -1L;
    }
  }

  private ValidationError validationError(boolean enabled, String embeddingProvider, String compartmentId,
      String servingType, String uploadMaxBytes) {
    // Checks run in a fixed order and the first failure wins. For example, if the model name is
    // missing and the compartment is also bad, only the model name error is reported.
    if (!enabled) {
      return null;
    }
    if (embeddingModelName == null) {
      return new ValidationError(RagMessages.RAG_PROFILE_EMBEDDING_MODEL_REQUIRED, "ai.rag.profile.embeddingModelName");
    }
    // A blank raw value is not an error, because the normalizer has already supplied a default or
    // left it unset. Only non-blank text that normalized to null, or to a non-positive limit,
    // counts as invalid.
    String normalizedProvider = trimToNull(embeddingProvider);
    if (normalizedProvider != null && this.embeddingProvider == null) {
      return new ValidationError(RagMessages.RAG_PROVIDER_MUST_RESOLVE_TO_OCI, "ai.rag.profile.embeddingProvider");
    }
    String normalizedCompartmentId = trimToNull(compartmentId);
    if (normalizedCompartmentId != null && this.compartmentId == null) {
      return new ValidationError(RagMessages.RAG_COMPARTMENT_ID_INVALID, "ai.rag.profile.compartmentId");
    }
    String normalizedServingType = trimToNull(servingType);
    if (normalizedServingType != null && this.servingType == null) {
      return new ValidationError(RagMessages.RAG_SERVING_TYPE_UNSUPPORTED, "ai.rag.profile.servingType");
    }
    String normalizedUploadMaxBytes = trimToNull(uploadMaxBytes);
    if (normalizedUploadMaxBytes != null && this.uploadMaxBytes <= 0) {
      return new ValidationError(RagMessages.RAG_UPLOAD_MAX_BYTES_INVALID, "ai.rag.upload.maxBytes");
    }
    return null;
  }

  private static String trimToNull(String value) {
    return RagStrings.trimToNull(value);
  }

  /**
   * The arguments carry the configuration key that failed, and they are passed on as message
   * arguments to the bad-request exception.
   */
  private record ValidationError(String messageId, Object... arguments) {}
}
