package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of the create user plans: the user, its password, the privileges or roles it is
 * granted and, for the plan that also enables the schema for REST, its URL mapping.
 */
public class CreateUserRequest {
    public String user;
    public String password;
    public List<String> grants = new ArrayList<>();
    @JsonProperty("url_mapping_type")
    public String urlMappingType;
    @JsonProperty("url_mapping_pattern")
    public String urlMappingPattern;
    @JsonProperty("auto_rest_auth")
    public boolean autoRESTAuth;
}
