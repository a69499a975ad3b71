package oracle.dbtools.common.resources;

/**
 * The resources under one base folder of another set of resources: {@code get("a.css")} of a
 * container with base {@code "sign-in/"} answers the parent's {@code get("sign-in/a.css")}.
 */
public final class ResourcesContainer implements Resources {

    private ResourcesContainer(Resources parent, String base) {
        this.parent = parent;
        this.base = base;
    }

    public static Builder builder(Resources parent) {
        return new Builder(parent);
    }

    @Override
    public Resource get(String path) {
        return parent.get(base + path);
    }

    /**
     * @return the base folder, ending in {@code /} unless empty
     */
    public String base() {
        return base;
    }

    /**
     * @return the resources that this container narrows
     */
    public Resources parent() {
        return parent;
    }

    /**
     * Builds a {@link ResourcesContainer}.
     */
    public static final class Builder {
        private Builder(Resources parent) {
            this.parent = parent;
        }

        public Builder base(String base) {
            this.base = base.isEmpty() || base.endsWith("/") ? base : base + '/';
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(parent, base);
        }

        private final Resources parent;
        private String base = "";
    }

    private final Resources parent;
    private final String base;
}
