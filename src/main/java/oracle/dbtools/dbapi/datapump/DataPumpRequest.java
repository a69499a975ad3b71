/*
 * Carries the body of a Data Pump request, which Jackson binds in snake_case through the public
 * fields and the setters of the private ones. The lists start empty, so a body that omits a list
 * leaves an empty list and not null. jobName, logFileName, addFileDir and addFileType are marked
 * @JsonIgnore, so the body can never set them and they are also left out when the object is
 * written as JSON. The servlet fills them in through their setters before the job runs.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a Data Pump export or import, read from the JSON body in snake_case (for
 * example {@code {"job_mode":"SCHEMA","filter":"HR","datapump_dir":"DATA_PUMP_DIR"}}). The job
 * name, log file name and the directory and type of the dump file are completed by the servlet
 * and are not read from the body.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DataPumpRequest {

    /**
     * Public, so Jackson binds "operation" directly, as it does threads, keep_master, filter and
     * the four lists.
     */
    public String operation;
    public Integer threads;
    public Integer keepMaster;
    public String filter;
    /**
     * Bound from "name_expressions" as a list of objects that each carry an "expression" key.
     */
    public List<MetadataFilterExpression> nameExpressions = new ArrayList<>();
    public List<MetadataFilterExpression> schemaExpressions = new ArrayList<>();
    public List<MetadataFilterExpression> tablespaceExpressions = new ArrayList<>();
    /**
     * Bound from "remap_schemas" as a list of objects with "source" and "target" keys.
     */
    public List<RemapSchema> remapSchemas = new ArrayList<>();

    /**
     * The private fields are reached only through their setters, so Jackson binds them only where
     * a setter exists (job_mode, credential_name, file_name, and datapump_dir by its explicit
     * name).
     */
    private String jobMode;
    private String dataPumpDir;
    private String credentialName;
    private String fileName;
    private String jobName;
    private String logFileName;
    private String addFileDir;
    private String addFileType;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getThreads() {
        return threads;
    }

    public Integer getKeepMaster() {
        return keepMaster;
    }

    public String getFilter() {
        return filter;
    }

    public List<MetadataFilterExpression> getNameExpressions() {
        return nameExpressions;
    }

    public List<MetadataFilterExpression> getSchemaExpressions() {
        return schemaExpressions;
    }

    public List<MetadataFilterExpression> getTablespaceExpressions() {
        return tablespaceExpressions;
    }

    public List<RemapSchema> getRemapSchemas() {
        return remapSchemas;
    }

    public String getJobMode() {
        return jobMode;
    }

    public void setJobMode(String jobMode) {
        this.jobMode = jobMode;
    }

    /**
     * Without the explicit name, snake_case would derive "data_pump_dir" from the property name;
     * this pins the key to "datapump_dir", as in the example body.
     */
    @JsonProperty("datapump_dir")
    public String getDataPumpDir() {
        return dataPumpDir;
    }

    @JsonProperty("datapump_dir")
    public void setDataPumpDir(String dataPumpDir) {
        this.dataPumpDir = dataPumpDir;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Ignored on both the getter and the setter, so a "job_name" in the body is dropped instead of
     * being bound.
     */
    @JsonIgnore
    public String getJobName() {
        return jobName;
    }

    @JsonIgnore
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    @JsonIgnore
    public String getLogFileName() {
        return logFileName;
    }

    @JsonIgnore
    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    @JsonIgnore
    public String getAddFileDir() {
        return addFileDir;
    }

    @JsonIgnore
    public void setAddFileDir(String addFileDir) {
        this.addFileDir = addFileDir;
    }

    @JsonIgnore
    public String getAddFileType() {
        return addFileType;
    }

    @JsonIgnore
    public void setAddFileType(String addFileType) {
        this.addFileType = addFileType;
    }

    @Override
    public String toString() {
        // Names only the operation, the mode, the job and where its file goes. The filters,
        // credential and remappings stay out of the string.
        return "DataPumpRequest[operation=" + operation + ", jobMode=" + jobMode + ", jobName=" + jobName
                + ", fileName=" + fileName + ", directory=" + addFileDir + "]";
    }
}
