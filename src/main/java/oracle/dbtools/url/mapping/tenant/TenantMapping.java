package oracle.dbtools.url.mapping.tenant;

/**
 * The mapping of a tenant: what its requests are resolved against.
 */
public interface TenantMapping {
}
