package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of an Open Service Broker provisioning request
 * ({@code PUT /v2/service_instances/:instance_id}). Its parameters are read by the handler into
 * the request type of the chosen plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningRequest {
    public String service_id;
    public String plan_id;
    public String organization_guid;
    public String space_guid;
    public Object parameters;
}
