package com.oracle.bmc.generativeaiinference.model;

/**
 * Stand-in for the OCI Generative AI serving mode: a model served on demand, named by its model
 * id, or a dedicated AI cluster endpoint, named by its endpoint id.
 */
public final class ServingMode {

    /**
     * The two ways OCI serves a model.
     */
    public enum ServingType {
        OnDemand,
        Dedicated
    }

    private final ServingType servingType;
    private final String id;

    private ServingMode(ServingType servingType, String id) {
        this.servingType = servingType;
        this.id = id;
    }

    public static ServingMode of(ServingType servingType, String id) {
        return new ServingMode(servingType, id);
    }

    public ServingType getServingType() {
        return servingType;
    }

    /**
     * The model id (on demand) or the endpoint id (dedicated).
     */
    public String getId() {
        return id;
    }
}
