package oracle.dbtools.common.config.db;

/**
 * The kind of environment that the database runs in, as the landing pages name it.
 */
public enum EnvironmentType {
    UNKNOWN("unknown");

    EnvironmentType(String label) {
        this.label = label;
    }

    /**
     * @return the name that pages show
     */
    public String getLabel() {
        return label;
    }

    private final String label;
}
