package oracle.dbtools.rag.enums;

import java.util.Locale;

import com.oracle.bmc.generativeaiinference.model.ServingMode;

import oracle.dbtools.rag.utils.RagStrings;

/**
 * How an OCI Generative AI model is served: shared on demand, or on a dedicated AI cluster
 * endpoint. Configurations write it as "on-demand" or "dedicated".
 */
public enum ServingType {
    ON_DEMAND("on-demand", ServingMode.ServingType.OnDemand),
    DEDICATED("dedicated", ServingMode.ServingType.Dedicated);

    private final String external;
    private final ServingMode.ServingType ociServingType;

    ServingType(String external, ServingMode.ServingType ociServingType) {
        this.external = external;
        this.ociServingType = ociServingType;
    }

    public String external() {
        return external;
    }

    public ServingMode.ServingType toOciServingType() {
        return ociServingType;
    }

    /**
     * A null or blank value is on demand. Case is ignored and underscores count as hyphens, so
     * "ON_DEMAND" is on demand.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static ServingType fromExternal(String value) {
        final String normalized = RagStrings.trimToNull(value);
        if (normalized == null) {
            return ON_DEMAND;
        }
        final String lower = normalized.toLowerCase(Locale.ROOT).replace('_', '-');
        for (ServingType type : values()) {
            if (type.external.equals(lower)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unsupported serving type: " + value);
    }
}
