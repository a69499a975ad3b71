package oracle.dbtools.common.config.db;

/**
 * Describes the environment that the database runs in.
 */
public interface EnvironmentDescriptor {

    EnvironmentType envType();
}
