/*
 * Holds an immutable request to create a pluggable database, filled from snake_case JSON by
 * Jackson through the nested Builder. Each Builder setter checks its value with
 * ParameterValidateHelper before storing it. Some setters also count how the PDB is sourced and
 * how a snapshot is picked. build() then applies the cross-field rules, sets the job name and
 * passes the builder to the constructor, which copies each value into a final field. Several
 * getters return values whose single quotes are already expanded for embedding in generated
 * statements, while the stored fields keep the raw text.
 */
package oracle.dbtools.dbapi.pluggable;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.util.ParameterValidateHelper;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * PDB creation request by names or xml file, optional params is also supported
 *
 */
@JsonDeserialize(builder = PdbCreationRequest.Builder.class)
public class PdbCreationRequest extends DbApiRequest {
    /**
     * Name of the PDB to create; build() rejects the request when it is null.
     */
    private final String newPdbName;
    private final String adminUser;
    private final String adminPassword;

    private final String roles;

    /**
     * Snapshot selectors: the Builder counts snapshot name, SCN and timestamp together, and
     * build() allows at most one of them.
     */
    private final String sourcePdbName;
    private final String snapshotName;
    private final String snapshotScn;
    private final String snapshotTimestamp;
    private final boolean asClone;

    /**
     * XML-file based creation; the XML file name counts toward the same limit as the source PDB
     * name and admin user.
     */
    private final String xmlFileName;
    private final String sourceFileNameConvert;
    private final String xmlFileAction;

    private final String keystorePassword;
    private final String fileNameConvert;
    private final String serviceNameConvert;
    private final boolean tempFileReuse;

    private final String createFileDest;
    private final boolean snapshotCopy;
    private final boolean noData;
    private final String storage;
    private final boolean dryrun;
    private final boolean openPdb;

    /**
     * Parameter keys passed to the validators and error messages, so a failure names the JSON
     * field that caused it.
     */
    public static final String PDB_REQUEST = "PDB payload";
    public static final String NEW_PDB_NAME = "new_pdb_name";
    public static final String SOURCE_PDB_NAME = "source_pdb_name";
    public static final String FILE_NAME_CONVERT = "file_name_convert";
    public static final String SOURCE_FILE_NAME_CONVERT = "source_file_name_convert";
    public static final String SERVICE_NAME_CONVERT = "service_name_convert";
    private static final String SNAPSHOT_NAME = "snapshot_name";
    private static final String SNAPSHOT_SCN = "snapshot_scn";
    private static final String SNAPSHOT_TIMESTAMP = "snapshot_timestamp";
    public static final String STORAGE = "storage";
    public static final String XML_FILE_NAME = "xml_file_name";
    public static final String CREATE_FILE_DEST = "create_file_dest";
    private static final String XML_FILE_ACTION = "xml_file_action";
    public static final String ADMIN_USER = "admin_user";
    public static final String ADMIN_PSD = "admin_psd";
    public static final String ROLES = "roles";

    /**
     * Copies the builder's values without checking them again. Calling this directly instead of
     * build() skips the required-name and too-many-parameters checks.
     */
    public PdbCreationRequest(Builder builder) {
        super(builder);
        newPdbName = builder.newPdbName;
        adminUser = builder.adminUser;
        adminPassword = builder.adminPassword;
        roles = builder.roles;

        sourcePdbName = builder.sourcePdbName;
        snapshotName = builder.snapshotName;
        snapshotScn = builder.snapshotScn;
        snapshotTimestamp = builder.snapshotTimestamp;
        asClone = builder.asClone;

        xmlFileName = builder.xmlFileName;
        sourceFileNameConvert = builder.sourceFileNameConvert;
        xmlFileAction = builder.xmlFileAction;
        keystorePassword = builder.keystorePassword;

        fileNameConvert = builder.fileNameConvert;
        serviceNameConvert = builder.serviceNameConvert;
        createFileDest = builder.createFileDest;
        tempFileReuse = builder.tempFileReuse;
        snapshotCopy = builder.snapshotCopy;
        noData = builder.noData;
        storage = builder.storage;
        dryrun = builder.dryrun;
        openPdb = builder.openPdb;
    }

    public String getNewPdbName() {
        return newPdbName;
    }

    public String getSourcePdbName() {
        return sourcePdbName;
    }

    public String getFileNameConvert() {
        // Each single quote becomes four single quotes, so a'b is returned as a''''b. The stored
        // field is not changed, and null is returned as null.
        if (fileNameConvert != null) return fileNameConvert.replaceAll("'", "''''");
        return fileNameConvert;
    }

    public String getStorage() {
        return storage;
    }

    @Override
    public boolean isDryrun() {
        return dryrun;
    }

    public boolean isSnapshotCopy() {
        return snapshotCopy;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public String getSnapshotScn() {
        return snapshotScn;
    }

    public String getSnapshotTimestamp() {
        // Uses the same quote expansion as getFileNameConvert; the builder already trimmed the
        // value.
        if (snapshotTimestamp != null) return snapshotTimestamp.replaceAll("'", "''''");
        return snapshotTimestamp;
    }

    public boolean isOpenPdb() {
        return openPdb;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public boolean isNoData() {
        return noData;
    }

    public String getRoles() {
        return roles;
    }

    public boolean isAsClone() {
        return asClone;
    }

    public String getXmlFileName() {
        return xmlFileName;
    }

    public String getSourceFileNameConvert() {
        // Uses the same quote expansion as getFileNameConvert.
        if (sourceFileNameConvert != null) return sourceFileNameConvert.replaceAll("'", "''''");
        return sourceFileNameConvert;
    }

    public String getXmlFileAction() {
        return xmlFileAction;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getServiceNameConvert() {
        // Uses the same quote expansion as getFileNameConvert.
        if (serviceNameConvert != null) return serviceNameConvert.replaceAll("'", "''''");
        return serviceNameConvert;
    }

    public boolean isTempFileReuse() {
        return tempFileReuse;
    }

    public String getCreateFileDest() {
        // Any value other than null or NONE (in any case) comes back wrapped in four quotes on
        // each side, with inner quotes expanded the same way, so /u01/x becomes ''''/u01/x''''.
        // NONE and null are returned unchanged.
        if (createFileDest != null && !createFileDest.equalsIgnoreCase("NONE"))
            return "''''" + createFileDest.replace("'", "''''") + "''''";
        return createFileDest;
    }

    /**
     * Jackson maps each snake_case JSON key to the set-prefixed method, so new_pdb_name calls
     * setNewPdbName and xml_file_action calls setXmlFileAction.
     */
    @JsonPOJOBuilder(withPrefix = "set")
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Builder extends DbApiRequest.Builder {
        private String newPdbName;
        private String adminUser;
        private String adminPassword;
        private boolean noData;

        public String roles;

        private String sourcePdbName;
        private String snapshotName;
        private String snapshotScn;
        private String snapshotTimestamp;
        public boolean asClone;

        public String xmlFileName;
        public String sourceFileNameConvert;
        public String xmlFileAction;
        public String keystorePassword;

        private String fileNameConvert;
        public String serviceNameConvert;
        public boolean tempFileReuse;

        public String createFileDest;

        private boolean snapshotCopy;
        private String storage;
        private boolean dryrun;
        /**
         * Defaults to true, so the PDB is opened unless the payload sends open_pdb as false.
         */
        private boolean openPdb = true;

        /**
         * Counts the creation sources given (source PDB name, admin user, XML file name); build()
         * rejects the request when it is above one.
         */
        private int pdbMethods;
        /**
         * Counts the snapshot selectors given; build() rejects the request when it is above one.
         */
        private int snapshotInfoCount;

        public Builder setNewPdbName(String newPdbName) {
            // A null value is ignored: nothing is validated, stored or counted, so an explicit
            // JSON null acts like a missing key.
            if (newPdbName != null) {
                ParameterValidateHelper.validateRestrictNames(newPdbName, NEW_PDB_NAME);
                this.newPdbName = newPdbName;
            }
            return this;
        }

        public Builder setSourcePdbName(String sourcePdbName) {
            if (sourcePdbName != null) {
                ParameterValidateHelper.validateRestrictNames(sourcePdbName, SOURCE_PDB_NAME);
                this.sourcePdbName = sourcePdbName;
                // The counter grows on every non-null call, so setting the same source twice also
                // reaches 2 and fails in build().
                pdbMethods++;
            }
            return this;
        }

        public Builder setFileNameConvert(String fileNameConvert) {
            if (fileNameConvert != null) {
                ParameterValidateHelper.validateFileNameConversion(fileNameConvert, FILE_NAME_CONVERT);
                this.fileNameConvert = fileNameConvert;
            }
            return this;
        }

        public Builder setStorage(String storage) {
            if (storage != null) {
                ParameterValidateHelper.validateEntireStorage(storage, STORAGE);
                this.storage = storage;
            }
            return this;
        }

        @Override
        public Builder setDryrun(boolean dryrun) {
            this.dryrun = dryrun;
            return this;
        }

        public Builder setSnapshotName(String snapshotName) {
            if (snapshotName != null) {
                ParameterValidateHelper.validateRestrictNames(snapshotName, SNAPSHOT_NAME);
                this.snapshotName = snapshotName;
                // Counted with the SCN and timestamp, so naming a snapshot and also giving an SCN
                // fails in build().
                snapshotInfoCount++;
            }
            return this;
        }

        public Builder setSnapshotScn(String snapshotScn) {
            if (snapshotScn != null) {
                // Trimmed before validation, so the stored and validated value has no surrounding
                // spaces.
                snapshotScn = snapshotScn.trim();
                ParameterValidateHelper.validateSnapshotScn(snapshotScn, SNAPSHOT_SCN);
                this.snapshotScn = snapshotScn;
                snapshotInfoCount++;
            }
            return this;
        }

        public Builder setSnapshotTimestamp(String snapshotTimestamp) {
            if (snapshotTimestamp != null) {
                // Trimmed first, like the SCN.
                snapshotTimestamp = snapshotTimestamp.trim();
                ParameterValidateHelper.validateSnapshotTimestamp(snapshotTimestamp, SNAPSHOT_TIMESTAMP);
                this.snapshotTimestamp = snapshotTimestamp;
                snapshotInfoCount++;
            }
            return this;
        }

        public Builder setOpenPdb(boolean openPdb) {
            this.openPdb = openPdb;
            return this;
        }

        public Builder setSnapshotCopy(boolean snapshotCopy) {
            this.snapshotCopy = snapshotCopy;
            return this;
        }

        public Builder setAdminUser(String adminUser) {
            if (adminUser != null) {
                ParameterValidateHelper.validateRestrictNames(adminUser, ADMIN_USER);
                this.adminUser = adminUser;
                // The admin user counts as a creation source here, so it cannot be combined with a
                // source PDB name or an XML file name.
                pdbMethods++;
            }
            return this;
        }

        public Builder setAdminPassword(String adminPassword) {
            // Unlike most setters, there is no null guard here: the value goes straight to the
            // validator and is then stored.
            ParameterValidateHelper.validateAdminPwd(adminPassword, ADMIN_PSD);
            this.adminPassword = adminPassword;
            return this;
        }

        public Builder setNoData(boolean noData) {
            this.noData = noData;
            return this;
        }

        public Builder setRoles(String roles) {
            if (roles != null) {
                ParameterValidateHelper.validateRoles(roles, ROLES);
                this.roles = roles;
            }
            return this;
        }

        public Builder setAsClone(boolean asClone) {
            this.asClone = asClone;
            return this;
        }

        public Builder setXmlFileName(String xmlFileName) {
            if (xmlFileName != null) {
                ParameterValidateHelper.validateXmlFile(xmlFileName, XML_FILE_NAME);
                this.xmlFileName = xmlFileName;
                pdbMethods++;
            }
            return this;
        }

        public Builder setSourceFileNameConvert(String sourceFileNameConvert) {
            // Has no null guard, unlike setFileNameConvert; the validator gets whatever arrives,
            // null included.
            ParameterValidateHelper.validateFileNameConversion(sourceFileNameConvert, SOURCE_FILE_NAME_CONVERT);
            this.sourceFileNameConvert = sourceFileNameConvert;
            return this;
        }

        public Builder setXmlFileAction(String xmlFileAction) {
            if (xmlFileAction != null) {
                xmlFileAction = xmlFileAction.trim();
                ParameterValidateHelper.validateXmlFileAction(xmlFileAction, XML_FILE_ACTION);
                // Stored upper-cased with Locale.ENGLISH, so the result does not depend on the
                // server's default locale (for example, Turkish dotted and dotless i).
                this.xmlFileAction = xmlFileAction.toUpperCase(Locale.ENGLISH);
            }
            return this;
        }

        public Builder setKeystorePassword(String keystorePassword) {
            // Stored without validation. Its only check is in build(), which refuses it together
            // with an admin password.
            this.keystorePassword = keystorePassword;
            return this;
        }

        public Builder setServiceNameConvert(String serviceNameConvert) {
            // Has no null guard; the validator receives null values as well.
            ParameterValidateHelper.validateServiceNameConvert(serviceNameConvert, SERVICE_NAME_CONVERT);
            this.serviceNameConvert = serviceNameConvert;
            return this;
        }

        public Builder setTempFileReuse(boolean tempFileReuse) {
            this.tempFileReuse = tempFileReuse;
            return this;
        }

        public Builder setPdbMethods(int pdbMethods) {
            // Replaces the count built up so far. Setters called later keep incrementing from this
            // value, so the result depends on the order of the calls.
            this.pdbMethods = pdbMethods;
            return this;
        }

        /**
         * Returns void, so unlike the other setters it cannot be chained. NONE skips path
         * validation but is still stored, and the getter leaves it unquoted.
         */
        public void setCreateFileDest(String createFileDest) {
            if (createFileDest != null && !createFileDest.equalsIgnoreCase("NONE"))
                ParameterValidateHelper.validateFilePath(createFileDest, CREATE_FILE_DEST);
            this.createFileDest = createFileDest;
        }

        @Override
        public PdbCreationRequest build() {
            // setNewPdbName ignores null, so a missing or null new_pdb_name ends up here as a
            // ParameterIsRequired error.
            if (this.newPdbName == null) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "ParameterIsRequired",
                        "Invalid request parameters", NEW_PDB_NAME)));
            }
            // Rejects mixed inputs. For example, source_pdb_name plus xml_file_name gives
            // pdbMethods 2, snapshot_name plus snapshot_scn gives snapshotInfoCount 2, and
            // keystore_password with admin_psd are refused together; each case raises
            // TooManyPdbParameters.
            if (this.pdbMethods > 1 || this.snapshotInfoCount > 1 || (this.keystorePassword != null && this.adminPassword != null)) {
                throw new BadRequestException(Reason.reason("request",
                        new TranslatableMessage(DBAPIMessages.class, "TooManyPdbParameters",
                        "Invalid request parameters")));
            }
            // The job name is set on the builder before the request is constructed, so the
            // superclass constructor can take it from the builder.
            jobName = generateJobName();
            return new PdbCreationRequest(this);
        }
    }
}
