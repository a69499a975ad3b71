package oracle.dbtools.baas.crypto;

/**
 * The credentials held in one secret of the BAAS secret store, ready to be used.
 */
public interface BAASSecretHandler {
}
