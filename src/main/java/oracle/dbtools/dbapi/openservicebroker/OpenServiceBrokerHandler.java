package oracle.dbtools.dbapi.openservicebroker;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Carries out the Open Service Broker operations for one kind of database: the catalog of the
 * services it offers, and the provisioning of a service instance.
 */
public interface OpenServiceBrokerHandler {

    /**
     * Provisions the service instance that the request asks for and writes the response, or throws
     * an {@code HttpStatusException}.
     */
    void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp);

    /**
     * The class path of the catalog template.
     */
    String staticCatalogPath();

    /**
     * The values the catalog template is rendered with: the service and plan ids of the pool.
     *
     * @param encodedPoolIdentifier the last group of every id, which tells the pool
     */
    Map<String, String> tokens(String encodedPoolIdentifier);
}
