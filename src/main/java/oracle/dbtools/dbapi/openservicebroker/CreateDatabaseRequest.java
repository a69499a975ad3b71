/*
 * Binds the JSON body of the create database plan. Every field is public and the snake_case
 * strategy maps it to its key, such as pdb_name or max_shared_temp_size. The booleans stay false,
 * and roles stays an empty list, when the body leaves them out.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of the create database plan: a new pluggable database with its administrator.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateDatabaseRequest {
    public String pdbName;
    public String adminName;
    public String adminPassword;
    public List<String> roles = new ArrayList<>();
    public String fileNameConvert;
    public boolean reuseTempFile;
    public String maxSize;
    public String maxSharedTempSize;
    public String urlMappingType;
    public String urlMappingPattern;
    /**
     * An explicit key, so the JSON name is "auto_rest_auth" whatever the naming strategy derives
     * from this capitalisation.
     */
    @JsonProperty("auto_rest_auth")
    public boolean autoRESTAuth;
}
