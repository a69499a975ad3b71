package com.oracle.bmc.generativeaiinference.model;

import java.util.List;

/**
 * Stand-in for the OCI Generative AI embed-text request: the texts, the serving mode and the
 * compartment the call is made in.
 */
public final class EmbedTextDetails {

    private final List<String> inputs;
    private final ServingMode servingMode;
    private final String compartmentId;

    /**
     * Only the inputs, serving mode and compartment are kept; the OCI class also carries truncate,
     * input type and echo settings, which this stub lacks.
     */
    private EmbedTextDetails(Builder builder) {
        this.inputs = builder.inputs;
        this.servingMode = builder.servingMode;
        this.compartmentId = builder.compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getInputs() {
        return inputs;
    }

    public ServingMode getServingMode() {
        return servingMode;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    /**
     * Builds the request.
     */
    public static final class Builder {
        private List<String> inputs;
        private ServingMode servingMode;
        private String compartmentId;

        public Builder inputs(List<String> inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder servingMode(ServingMode servingMode) {
            this.servingMode = servingMode;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public EmbedTextDetails build() {
            return new EmbedTextDetails(this);
        }
    }
}
