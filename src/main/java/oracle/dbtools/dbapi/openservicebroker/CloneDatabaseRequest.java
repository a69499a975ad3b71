package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The parameters of the clone database plan: a new pluggable database copied from an existing one.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CloneDatabaseRequest {
    public String pdbName;
    public String srcPdbName;
    public String keystorePassword;
    public String fileNameConvert;
    public boolean reuseTempFile;
    public String maxSize;
    public String maxSharedTempSize;
}
