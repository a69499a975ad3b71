package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The parameters of the provision tenant plan, passed to the tenant provisioning procedure of the
 * container database.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProvisionTenantRequest {
    public String tenantName;
    public String pdbName;
    public String srcPdbName;
    public String source_dblink_user;
    public String source_dblink_password;
    public String source_dblink_conn;
    public String maxSize;
    public Integer cpu_count;
}
