package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;

import static oracle.dbtools.http.errors.Reason.reason;

/**
 * Open Service Broker handler that provisions pluggable databases in a CDB.
 */
@SuppressWarnings({"WeakerAccess", "unused", "SqlResolve"})
public class CDBServiceHandler implements OpenServiceBrokerHandler {

    // Both templates are looked up once, when the handler is constructed, and are then rendered
    // for each request.
    private final Resource cloneDatabaseSQLTash;
    private final Resource createDatabaseSQLTash;
    private final AbstractOpenServiceBroker osbServlet;


    private static final String CDB_COMPONENT_TYPE_APP = "application container";
    private static final String CDB_COMPONENT_TYPE_PDB = "pluggable database";

    private static final String CLONE_DATABASE_PLAN_PREFIX = "c03a85a4-dc35-46b0-89f1-";
    private static final String CLONE_DATABASE_SQL_TASH =
            "oracle/dbtools/dbapi/openservicebroker/clone_database_sql.tash";

    private static final String CREATE_DATABASE_PLAN_PREFIX = "c03a85a4-dc35-46b0-bb7d-";
    private static final String CREATE_DATABASE_SQL_TASH =
            "oracle/dbtools/dbapi/openservicebroker/create_database_sql.tash";

    /**
     * Construct a CDB Service Handler
     *
     * @param osbServlet the Open Service Broker Servlet
     */
    CDBServiceHandler(AbstractOpenServiceBroker osbServlet) {
        this.osbServlet = osbServlet;
        this.cloneDatabaseSQLTash = osbServlet.classLoaderResources().get(CLONE_DATABASE_SQL_TASH);
        this.createDatabaseSQLTash = osbServlet.classLoaderResources().get(CREATE_DATABASE_SQL_TASH);
    }


    @Override
    public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) {
        // The same map is filled by tokens(...) and then used both to render the script and to
        // read back the PDB name.
        Map<String, Object> tokens = new HashMap<>();
        try {
            // Dispatch is by plan id prefix, and each prefix is combined with the pool identifier
            // in tokens(String). A plan id that matches none of the three prefixes falls through
            // and writes no response.
            if (provisioningRequest.plan_id.startsWith(CREATE_DATABASE_PLAN_PREFIX)) {
                CreateDatabaseRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CreateDatabaseRequest.class);

                // first validate the request based on the parameters provided in the request.
                validate(parameters);
                // we're good to process the request
                tokens(tokens, parameters);
                // The script is rendered before createDatabase runs. A template failure therefore
                // raises InternalServerException before any pluggable database is created.
                String script = renderScript(tokens, createDatabaseSQLTash);

                // create the database... this does the equivalent of the create pluggable database command - this is
                // different from the sql script that is run afterwards
                createDatabase(parameters);
                // ... and execute the complete script
                provision(resp, tokens.get(TOKEN_KEY_PDB_NAME).toString(), script);
            } else if (provisioningRequest.plan_id.startsWith(CLONE_DATABASE_PLAN_PREFIX)) {
                CloneDatabaseRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CloneDatabaseRequest.class);

                // first validate the request based on the parameters provided in the request.
                validate(parameters);

                // we're good to process the request
                tokens(tokens, parameters);
                String script = renderScript(tokens, cloneDatabaseSQLTash);

                // clone the database ... this does the equivalent of the create pluggable database command - this is
                // different from the sql script that is run afterwards
                cloneDatabase(parameters);
                // ... and execute the complete script
                provision(resp, tokens.get(TOKEN_KEY_PDB_NAME).toString(), script);
            } else if (provisioningRequest.plan_id.startsWith(PROVISION_TENANT_PLAN_PREFIX)) {
                // This is the most unique req so skip the common logic used by pdb create / clone

                ProvisionTenantRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, ProvisionTenantRequest.class);

                // first validate the request based on the parameters provided in the request.
                validate(parameters);

                provision(parameters, resp);
            }
        } catch (IllegalArgumentException ex) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidFormatException",
                            "Invalid request parameters",
                            "parameters")));
        } catch (SQLException e) {
            osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. " + e);
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters",
                            sqlErrorMessage(e))));
        }

    }

    /**
     * Provision tenant account of the database, using POD_CDB_ADMIN.PROVISION_TENANT API 
     */
    private void provision(ProvisionTenantRequest parameters, HttpServletResponse resp) {
        try (final CallableStatement stmt = statement(PROVISION_TENANT_SQL)) {
                // bind parameters to the procedure.
                stmt.setObject( 1 , parameters.tenantName);
                stmt.setObject( 2 , parameters.pdbName);
                stmt.setObject( 3 , parameters.srcPdbName);
                stmt.setObject( 4 , parameters.source_dblink_user);
                stmt.setObject( 5 , parameters.source_dblink_password);
                stmt.setObject( 6 , parameters.source_dblink_conn);
                stmt.setObject( 7 , parameters.maxSize);
                stmt.setObject( 8 , parameters.cpu_count);
                // Position 9 is always bound to null, so it is never taken from the request.
                stmt.setObject( 9 , null); // additionalProps is passed as null
	            // The procedure takes nine IN values and returns its status as a JSON document in
	            // the CLOB at position 10.
	            stmt.registerOutParameter(  10 , java.sql.Types.CLOB);

                // run the statement
                stmt.execute();

                // handle the status out object
			    final Clob status = (Clob) stmt.getObject(10);

                // A null status is rejected here, so the character stream below is only read from
                // a non-null CLOB.
                if (null == status) {
                    osbServlet.log().fine("OpenServiceBrokerServlet may not have provisioned a new database. The status returned by pod_cdb_admin.provision_tenant is null.");
                    throw new BadRequestException(reason("request",
                            new TranslatableMessage(DBAPIMessages.class,
                                    "ERROR_PROCESSING_REQUEST",
                                    "Invalid request parameters",
                                    "Unexpected status. The status returned by pod_cdb_admin.provision_tenant procedure is null.")));

                }

                try (final Reader statusReader = status.getCharacterStream()) {
                    // The status CLOB must hold a JSON object. A parse failure surfaces as
                    // IOException and is reported as a bad request with the parser message.
                    final Map<String, Object> statusJson = osbServlet.mapper().readValue(statusReader, new TypeReference<Map< String , Object >>() {});

                    // Jackson reads a small JSON integer as Integer, so only a numeric 0 passes
                    // this check. A missing return_code, "0" or 0.0 is treated as failure, and the
                    // whole status object is returned as the message.
                    if (null == statusJson.get("return_code") || !statusJson.get("return_code").equals(0)) {
                        osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. " + statusJson);
                        throw new BadRequestException(reason("request",
                                new TranslatableMessage(DBAPIMessages.class,
                                        "ERROR_PROCESSING_REQUEST",
                                        "Invalid request parameters",
                                        statusJson)));

                    }

                    // A successful tenant provision is reported as a pluggable database named
                    // after pdbName.
                    setProvisionSuccessResponse(resp, CDB_COMPONENT_TYPE_PDB, parameters.pdbName);

                } catch (IOException e) {
                    osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. " + e);
                    throw new BadRequestException(reason("request",
                            new TranslatableMessage(DBAPIMessages.class,
                                    "ERROR_PROCESSING_REQUEST",
                                    "Invalid request parameters",
                                    e.getMessage())));
                }

        } catch (SQLException e) {
            osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. " + e);
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "ERROR_PROCESSING_REQUEST",
                            "Invalid request parameters",
                            sqlErrorMessage(e))));
        }

    }

    /**
     * Create a callable statement object
     *
     * @param sql The SQL for the statement
     * @return The callable statement
     * @throws SQLException
     */
    protected CallableStatement statement(String sql) throws SQLException {
        // Each call prepares a new CallableStatement on the servlet connection; the caller must
        // close it.
        return osbServlet.connection().prepareCall(sql);
    }

    /**
     * Execute the SQL statement, with the parameters passed in (treated as strings) bound to the SQL.
     *
     * @param sql        the SQL to Execute
     * @param parameters the parameters for the SQL
     * @throws SQLException
     */
    protected void executeStatement(String sql, String... parameters) throws SQLException {
        try (CallableStatement stmt = statement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1, so parameters[0] binds to the first ?. Every
                // value is bound as a string.
                stmt.setString(i + 1, parameters[i]);
            }
            stmt.execute();
        }
    }

    /**
     * Render the tash template, using the resource and the tokens.
     *
     * @param tokens the tokens to render
     * @param resourceTash the resource that is the template
     * @return the rendered template.
     */
    private String renderScript(Map<String, Object> tokens, Resource resourceTash) {
        try (InputStream resource = resourceTash.inputStream()) {
            String scriptTash = osbServlet.streams().asString(resource);
            TashTemplate template = osbServlet.template(scriptTash, null);
            return template.render(tokens);
        } catch (IOException e) {
            osbServlet.log().severe(e);
            throw new InternalServerException(e);
        }
    }

    /**
     * Run the script.
     * @param resp the http servlet response
     * @param pdbName the name of the pluggable database that was just provisioned
     * @param script the SQL script to execute to create the user and any other resources
     */
    private void provision(HttpServletResponse resp, String pdbName, String script) {
        try {
            osbServlet.log().fine("OpenServiceBrokerServlet provision database follow-up SQL script generated for " + pdbName);
            final String result = runScript(script);
            // The script signals success by ending its output with the PDB name in upper case;
            // anything else is treated as failure. For example, for pdbName "sales" the trimmed
            // output must end with "SALES". A null result gives an empty error report.
            if (result == null || !result.trim().endsWith(pdbName.toUpperCase())) {
                String errorReport = "";
                osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new database. PL/SQL procedure did not successfully complete.");
                if (result != null) {
                    errorReport = osbServlet.errorReport(result);
                    osbServlet.log().fine("OpenServiceBrokerServlet result: " + errorReport);
                }

                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "ERROR_PROCESSING_REQUEST",
                                "Invalid request parameters",
                                errorReport)));

            }
            setProvisionSuccessResponse(resp, CDB_COMPONENT_TYPE_PDB, pdbName);
        } catch (IOException e) {
            osbServlet.log().severe(e);
            throw new InternalServerException(e);
        }
    }

    /**
     * Set the JSON response if success in provision or clone is executed
     *
     * @param resp the HttpServletResponse to set the status and JSON body.
     * @param type the type of database that is created. (pluggable or application)
     * @param name the name of the database created.
     */
    protected void setProvisionSuccessResponse(HttpServletResponse resp, String type, String name) {
        // Status and content type are set before the body is written. Closing the generator at the
        // end of the try block flushes the JSON to the response writer.
        try (JsonGenerator json = osbServlet.createGenerator(resp.getWriter())) {
            resp.setStatus(HttpServletResponse.SC_CREATED);
            resp.setContentType(ContentTypes.JSON.mediaType());
            json.writeStartObject();
            json.writeStringField("state", "succeeded");
            json.writeStringField("description", "Provisioned " + type + " " + name);
            json.writeEndObject();
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Validate the request for POD_CDB_ADMIN.PROVISION_TENANT request
     *
     * @param parameters the request parameters
     */
    private void validate(ProvisionTenantRequest parameters) {

        // The limit counts UTF-8 bytes, not characters. For example, 43 three-byte characters make
        // 129 bytes and are rejected, while 128 ASCII characters are accepted.
        final  int maxBytesLength = 128;

        if ( null == parameters ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            "parameters")));
        }

        if ( NullOrEmpty.nullOrEmpty(parameters.tenantName) ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_TENANT_NAME)));
        }

        try {
            // UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException handlers below only log.
            if ( parameters.tenantName.getBytes("UTF-8").length > maxBytesLength )  {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameterTooLongBytes",
                                "Invalid request parameters",
                                PARAMETERS_TENANT_NAME,
                                Integer.toString(maxBytesLength))));
            }
        } catch (UnsupportedEncodingException e) {
            osbServlet.log().fine("OpenServiceBrokerServlet validate provision-tenant request could not be validated for tenant_name length. UnsupportedEncodingException " + e.getMessage());
        }

        // This also rejects a PDB name that already exists, and that database lookup runs before
        // the byte-length check.
        validatePDBName(parameters.pdbName);

        try {
            if ( parameters.pdbName.getBytes("UTF-8").length > maxBytesLength )  {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameterTooLongBytes",
                                "Invalid request parameters",
                                PARAMETERS_PDB_NAME,
                                Integer.toString(maxBytesLength))));
            }
        } catch (UnsupportedEncodingException e) {
            osbServlet.log().fine("OpenServiceBrokerServlet validate provision-tenant request could not be validated for tenant_name length. UnsupportedEncodingException " + e.getMessage());
        }

        if ( NullOrEmpty.nullOrEmpty(parameters.srcPdbName) ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_SOURCE_PDB)));
        }

        // The seed PDB is rejected as a source whatever its case, for example pdb$seed.
        if ( parameters.srcPdbName.toUpperCase().equals("PDB$SEED") ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_SOURCE_PDB)));
        }

        // Here the normalised clause is not stored back. The maxSize bound below is the value as
        // sent, including null.
        validateSizeClause(parameters.maxSize, PARAMETERS_MAX_SIZE);

        // We dont have validation for source_dblink_user, source_dblink_password, source_dblink_conn
        // e.g. they might be NULL

        validateNotNegative(parameters.cpu_count, PARAMETERS_CPU_COUNT);

        // we dont have validation for additionalProps, since it will be set to NULL
    }


    private void validateNotNegative(Integer value, String parameterName) {
        // A null value is accepted; only values below zero are rejected.
        if (null != value && value.compareTo(0) < 0) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "InvalidParameter",
                            "Invalid request parameters",
                            parameterName)));

        }
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public String staticCatalogPath() {
        return STATIC_CATALOG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> tokens(String encodedPoolIdentifier) {
        Map<String, String> tokens = new HashMap<>();
        tokens.put(TOKEN_KEY_SERVICE_ID, SERVICE_ID_PREFIX + encodedPoolIdentifier);
        tokens.put(TOKEN_KEY_CLONE_DATABASE_PLAN, CLONE_DATABASE_PLAN_PREFIX + encodedPoolIdentifier);
        tokens.put(TOKEN_KEY_CREATE_DATABASE_PLAN, CREATE_DATABASE_PLAN_PREFIX + encodedPoolIdentifier);
        // The provision-tenant plan is only advertised when the POD_CDB_ADMIN package is visible.
        // doesPackageExist returns false on any SQLException, so a failed lookup hides the plan
        // rather than failing the catalog.
        if ( doesPackageExist("POD_CDB_ADMIN")) {
            tokens.put(TOKEN_KEY_PROVISION_TENANT_PLAN, PROVISION_TENANT_PLAN_PREFIX + encodedPoolIdentifier);
        }

        return tokens;
    }

    /**
     * Determine if a particular package exists or not.
     *
     * @param packageName the package
     * @return <code>true</code> in case the package is found to exist; <code>false</code> otherwise.
     */
    protected boolean doesPackageExist(String packageName) {
        try (PreparedStatement ps = osbServlet.connection().prepareStatement(VERIFY_PACKAGE_STMT)) {
            ps.setString(1, packageName);
            // This returns true as soon as one row exists.
            return ps.executeQuery().next();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Determine if a particular PDB exists or not.
     *
     * @param pdbName the pdb
     * @return <code>true</code> in case the pdb is found to exist; <code>false</code> otherwise.
     */
    protected boolean doesDatabaseExist(String pdbName) throws SQLException {
        try (PreparedStatement ps = osbServlet.connection().prepareStatement(VERIFY_PDB_STMT)) {
            ps.setString(1, pdbName);
            return ps.executeQuery().next();
        }
    }

    /**
     * Run a script and return the output (error or normal)
     *
     * @param script the script ot run
     * @return the result.
     * @throws IOException
     */
    protected String runScript(String script) throws IOException {
        return SQLScripts.execute(osbServlet.connection(), script);
    }

    /**
     * Create a new PDB by cloning an existing PDB.
     * <p/>
     * This produces the equivalent of the following command:
     * <pre><code>
     * create pluggable database FOO from BAR KEYSTORE IDENTIFIED BY
     * 'FILE_NAME_CONVERT = ('a','b') FILE_NAME_CONVERT = ('A', 'B') TEMPFILE REUSE STORAGE (MAXSIZE 42M MAX_SHARED_TEMP_SIZE 84K)'
     * </code></pre>
     *
     * @param parameters the request parameters that are validated by {@link #validate(CloneDatabaseRequest)}
     * @throws SQLException
     */
    private void cloneDatabase(CloneDatabaseRequest parameters) throws SQLException {
        // The number of values bound here must match the ? markers buildCloneDatabaseStatement
        // emits. Both sides test keystorePassword with the same nullOrEmpty check, so three values
        // are bound with a password and two without.
        if (NullOrEmpty.nullOrEmpty(parameters.keystorePassword)) {
            executeStatement(buildCloneDatabaseStatement(parameters), parameters.pdbName, parameters.srcPdbName);
        } else {
            executeStatement(buildCloneDatabaseStatement(parameters), parameters.pdbName, parameters.srcPdbName, parameters.keystorePassword);
        }
    }

    /**
     * Create a new PDB.
     * <p/>
     * This produces the equivalent of the following command:
     * <pre><code>
     * create pluggable database FOO admin user ROOT identified by &lt;password&gt; ROLES = (DBA) FILE_NAME_CONVERT = ('a','b') FILE_NAME_CONVERT = ('A', 'B') TEMPFILE REUSE STORAGE (MAXSIZE 42M MAX_SHARED_TEMP_SIZE 84K)
     * </code></pre>
     *
     * @param parameters the request parameters that are validated by {@link #validate(CreateDatabaseRequest)}
     * @throws SQLException
     */
    private void createDatabase(CreateDatabaseRequest parameters) throws SQLException {
        executeStatement(buildCreateDatabaseStatement(parameters), parameters.pdbName, parameters.adminName, parameters.adminPassword);
    }

    /**
     * Compose the 'clone pluggable database' statement based on the passed in parameters.
     *
     * @param parameters the clone request.
     * @return the SQL Statement to execute to clone the PDB.
     */
    private String buildCloneDatabaseStatement(CloneDatabaseRequest parameters) {
        // DDL cannot take bind variables, so this builds a PL/SQL block whose EXECUTE IMMEDIATE
        // concatenates the bound values into the statement text. DBMS_ASSERT.simple_sql_name
        // raises an error for anything that is not a simple SQL name, and enquote_name(?, FALSE)
        // wraps the value in double quotes without upper-casing it. The ? markers must stay in the
        // order pdbName, srcPdbName and then the optional keystore password, because cloneDatabase
        // binds them by position.
        StringBuilder sql = new StringBuilder("BEGIN EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE '" +
                " || DBMS_ASSERT.simple_sql_name(?)" +
                " || ' FROM ' || DBMS_ASSERT.simple_sql_name(?)"
        );
        if (!NullOrEmpty.nullOrEmpty(parameters.keystorePassword)) {
            sql.append(" || ' KEYSTORE IDENTIFIED BY ' || DBMS_ASSERT.enquote_name(?, FALSE)");
        }
        appendCloneAndCreateClauses(sql, parameters.fileNameConvert, parameters.reuseTempFile, parameters.maxSize, parameters.maxSharedTempSize);
        return sql.toString();
    }

    /**
     * Compose the 'create pluggable database' statement based on the passed in parameters.
     *
     * @param parameters the create request.
     * @return the SQL Statement to execute to create the PDB.
     */
    private String buildCreateDatabaseStatement(CreateDatabaseRequest parameters) {
        // The ? order here is pdbName, adminName, adminPassword, which is the order createDatabase
        // binds them. The password is enquoted so that its case is kept.
        StringBuilder sql = new StringBuilder("BEGIN EXECUTE IMMEDIATE 'CREATE PLUGGABLE DATABASE '" +
                " || DBMS_ASSERT.simple_sql_name(?)" +
                " || ' ADMIN USER ' || DBMS_ASSERT.simple_sql_name(?)" +
                " || ' IDENTIFIED BY ' || DBMS_ASSERT.enquote_name(?, FALSE)"
        );
        if (!parameters.roles.isEmpty()) {
            sql.append(" || ' ROLES = (")
                    .append( String.join(",", parameters.roles))
                    .append(")'");
        }
        appendCloneAndCreateClauses(sql, parameters.fileNameConvert, parameters.reuseTempFile, parameters.maxSize, parameters.maxSharedTempSize);
        return sql.toString();
    }

    /**
     * This is a convenience method for appending the clauses common to cloning and creating a PDB.
     */
    private void appendCloneAndCreateClauses(StringBuilder sql, String fileNameConvert, boolean reuseTempFile, String maxSize, String maxSharedTempSize) {
        if (!NullOrEmpty.nullOrEmpty(fileNameConvert)) {
            // The clause ends up inside a single-quoted PL/SQL literal, so every single quote is
            // doubled. For example, ('/u01/a','/u01/b') becomes (''/u01/a'',''/u01/b''), which
            // EXECUTE IMMEDIATE then sees as the original text.
            sql.append(" || ' FILE_NAME_CONVERT = ")
                    .append(fileNameConvert.replace("'", "''"))
                    .append("'");
        }
        if (reuseTempFile) {
            sql.append(" || ' TEMPFILE REUSE'");
        }
        // The STORAGE clause is always appended and closes the PL/SQL block, so it must remain the
        // last append. maxSize and maxSharedTempSize go in unquoted, so callers pass them through
        // validateSizeClause first; that turns null into UNLIMITED and otherwise accepts only
        // forms such as 42M.
        sql.append(" || ' STORAGE (MAXSIZE ")
                .append(maxSize)
                .append(" MAX_SHARED_TEMP_SIZE ")
                .append(maxSharedTempSize)
                .append(")'")
                .append("; END;");
    }

    /**
     * Return only the first line of the SQLException message.
     *
     * @param e the SQLException
     * @return the first line of the message, or <code>null</code> if the exception has no message.
     */
    private String sqlErrorMessage(SQLException e) {
        String message = e.getMessage();
        // Only the first line of the message is kept, with either \n or \r\n as the separator. A
        // message with no line break is returned whole.
        return message == null ? null : message.split("\\r?\\n")[0];
    }

    /**
     * Convenience method to set the tokens in the map based on the parameters in the clone parameters.
     */
    private void tokens(Map<String, Object> tokens, CloneDatabaseRequest parameters) {
        tokens.put(TOKEN_KEY_PDB_NAME, parameters.pdbName);
        tokens.put(TOKEN_KEY_SOURCE_PDB, parameters.srcPdbName);
        tokens.put(TOKEN_KEY_FILE_NAME_CONVERT, parameters.fileNameConvert);
        tokens.put(TOKEN_KEY_MAX_SIZE, parameters.maxSize);
        tokens.put(TOKEN_KEY_MAX_SHARED_TEMP_SIZE, parameters.maxSharedTempSize);
        tokens.put(TOKEN_KEY_TEMP_FILE_REUSE, parameters.reuseTempFile);
    }

    /**
     * Convenience method to set the tokens in the map based on the parameters in the create parameters.
     */
    private void tokens(Map<String, Object> tokens, CreateDatabaseRequest parameters) {
        tokens.put(TOKEN_KEY_PDB_NAME, parameters.pdbName);
        tokens.put(TOKEN_KEY_ADMIN_NAME, parameters.adminName);
        // The roles are joined with commas, so ["DBA","CONNECT"] becomes "DBA,CONNECT". When there
        // are no roles the roles token is left out of the map.
        if ( !parameters.roles.isEmpty()) {
            StringBuilder roles = new StringBuilder();
            for (String role: parameters.roles) {
                if ( roles.length() > 0) {
                    roles.append(",");
                }
                roles.append(role);
            }
            tokens.put(TOKEN_KEY_ROLES, roles.toString());
        }
        tokens.put(TOKEN_KEY_FILE_NAME_CONVERT, parameters.fileNameConvert);
        tokens.put(TOKEN_KEY_MAX_SIZE, parameters.maxSize);
        tokens.put(TOKEN_KEY_MAX_SHARED_TEMP_SIZE, parameters.maxSharedTempSize);
        tokens.put(TOKEN_KEY_TEMP_FILE_REUSE, parameters.reuseTempFile);
        tokens.put(TOKEN_KEY_URL_MAPPING_TYPE, parameters.urlMappingType);
        tokens.put(TOKEN_KEY_URL_MAPPING_PATTERN, parameters.urlMappingPattern);
        // The flag is passed to the template as the string "true" or "false".
        tokens.put(TOKEN_KEY_AUTO_REST_AUTH, Boolean.toString(parameters.autoRESTAuth));
    }

    /**
     * Validate the clone database request
     *
     * @param parameters the request parameters
     */
    private void validate(CloneDatabaseRequest parameters) {
        if ( null== parameters) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            "parameters")));
        }

        validatePDBName(parameters.pdbName);

        if (NullOrEmpty.nullOrEmpty(parameters.srcPdbName) ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_SOURCE_PDB)));
        }
        // The source must be a PDB other than PDB$SEED that already exists. A failed lookup is
        // reported the same way as a missing source.
        if ( parameters.srcPdbName.toUpperCase().equals("PDB$SEED") ) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_SOURCE_PDB)));

        } else {
            try {
                if ( !doesDatabaseExist(parameters.srcPdbName)) {
                    throw new BadRequestException(reason("request",
                            new TranslatableMessage(DBAPIMessages.class,
                                    "InvalidParameter",
                                    "Invalid request parameters",
                                    PARAMETERS_SOURCE_PDB)));
                }
            } catch (SQLException e) {
                osbServlet.log().finer(e);
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters",
                                PARAMETERS_SOURCE_PDB)));
            }

        }

        // The normalised value is written back so buildCloneDatabaseStatement sees UNLIMITED
        // instead of null.
        parameters.maxSize = validateSizeClause(parameters.maxSize, PARAMETERS_MAX_SIZE);
        parameters.maxSharedTempSize = validateSizeClause(parameters.maxSharedTempSize, PARAMETERS_MAX_SHARED_TEMP_SIZE);

        validateFileNameConvert(parameters.fileNameConvert);
    }

    /**
     * Validate the create database request
     *
     * @param parameters the request parameters
     */
    private void validate(CreateDatabaseRequest parameters) {
        if ( null== parameters) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            "parameters")));
        }

        validatePDBName(parameters.pdbName);

        if ( NullOrEmpty.nullOrEmpty(parameters.adminName)) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_ADMIN_NAME)));
        }
        if ( osbServlet.containsIllegalChars(parameters.adminName.toCharArray())){
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_ADMIN_NAME)));
        }

        if ( NullOrEmpty.nullOrEmpty(parameters.adminPassword)) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_ADMIN_PASSWORD)));
        }
        if ( osbServlet.containsIllegalChars(parameters.adminPassword.toCharArray())){
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_ADMIN_PASSWORD)));
        }

        // A missing mapping type defaults to BASE_PATH. matches() requires the whole value to be
        // exactly BASE_PATH or BASE_URL.
        if ( null == parameters.urlMappingType ) {
            parameters.urlMappingType = "BASE_PATH";
        } else {
            if ( !parameters.urlMappingType.matches("BASE_PATH|BASE_URL") ) {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters",
                                PARAMETERS_URL_MAPPING_TYPE)));
            }
        }

        // roles must be non-null here, because isEmpty is called on it directly. Every role must
        // pass containsIllegalChars, since the roles are joined into the statement text.
        if ( !parameters.roles.isEmpty() ) {
            for ( String grant : parameters.roles) {
                if ( osbServlet.containsIllegalChars(grant.toCharArray())) {
                    throw new BadRequestException(reason("request",
                            new TranslatableMessage(DBAPIMessages.class,
                                    "InvalidParameter",
                                    "Invalid request parameters",
                                    PARAMETERS_ROLES)));
                }
            }
        }
        if ( null != parameters.urlMappingPattern ) {
            if ( osbServlet.containsIllegalChars(parameters.urlMappingPattern.toCharArray())) {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters",
                                PARAMETERS_URL_MAPPING_PATTERN)));
            }
        }
        // The results are written back so the CREATE statement and the template tokens both see
        // UNLIMITED instead of null.
        parameters.maxSize = validateSizeClause(parameters.maxSize, PARAMETERS_MAX_SIZE);
        parameters.maxSharedTempSize = validateSizeClause(parameters.maxSharedTempSize, PARAMETERS_MAX_SHARED_TEMP_SIZE);

        validateFileNameConvert(parameters.fileNameConvert);
    }

    /**
     * Validate the file name convert clause
     * @param fileNameConvert the fileNameConvert clause
     */
    private void validateFileNameConvert(String fileNameConvert) {
        // A null clause is allowed; only a non-null value has to match the pattern.
        if (null != fileNameConvert) {
            if (!FILE_NAME_CONVERT_PATTERN.matcher(fileNameConvert).find()) {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters",
                                PARAMETERS_FILE_NAME_CONVERT)));
            }
        }
    }
    /**
     * Validate the pdb name name
     * @param pdbName the pdb name
     */
    private void validatePDBName(String pdbName) {
        if ( NullOrEmpty.nullOrEmpty(pdbName)) {
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "MISSING_REQUIRED_PARAMETER",
                            "Invalid request parameters",
                            PARAMETERS_PDB_NAME)));
        }
        if ( osbServlet.containsIllegalChars(pdbName.toCharArray())){
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_PDB_NAME)));
        }
        // The database lookup runs after the illegal-character check, so the name sent to the
        // query has already passed containsIllegalChars. An existing PDB is rejected with
        // InvalidParameterAlreadyExists.
        try {
            if ( doesDatabaseExist(pdbName)) {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameterAlreadyExists",
                                "Invalid request parameters",
                                PARAMETERS_PDB_NAME,
                                pdbName)));
            }
        } catch (SQLException e) {
            osbServlet.log().finer(e);
            throw new BadRequestException(reason("request",
                    new TranslatableMessage(DBAPIMessages.class,
                            "InvalidParameter",
                            "Invalid request parameters",
                            PARAMETERS_PDB_NAME)));
        }
    }

    /**
     * Validate the passed in size clause
     * @param clause the clause to be validated
     * @param parameterName the parameter name to use in the exception message
     * @return the clause or UNLIMITED if the clause == null
     */
    private String validateSizeClause(String clause, String parameterName) {
        if (null != clause ) {
            if ( !SIZE_CLAUSE_PATTERN.matcher(clause).find() ) {
                throw new BadRequestException(reason("request",
                        new TranslatableMessage(DBAPIMessages.class,
                                "InvalidParameter",
                                "Invalid request parameters",
                                parameterName)));
            }
        } else {
            // A missing size clause becomes UNLIMITED.
            clause = "UNLIMITED";
        }
        return clause;
    }

    // Accepts NONE, or a parenthesised list of quoted name pairs such as ('a','b') or
    // ('a','b','c','d'). Names may not contain a single quote, a newline or a dollar sign. In
    // every pair after the first, the second name also may not contain a space.
    private static final Pattern FILE_NAME_CONVERT_PATTERN = Pattern.compile( "^(?:(?:NONE)|(?:^\\((?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n\\$]+?'\\s*)" +
                                                               "(?:,(?:\\s*'[^'\\n\\$]+?'\\s*,\\s*'[^'\\n \n\\$]+?'\\s*))*\\)))$");

    private static final String PARAMETERS_ADMIN_NAME="parameters.admin_name";
    private static final String PARAMETERS_ADMIN_PASSWORD="parameters.admin_password";
    private static final String PARAMETERS_CPU_COUNT="parameters.cpu_count";
    private static final String PARAMETERS_FILE_NAME_CONVERT="parameters.file_name_convert";
    private static final String PARAMETERS_MAX_SHARED_TEMP_SIZE="parameters.max_shared_temp_size";
    private static final String PARAMETERS_MAX_PDBS="parameters.max_pdbs";
    private static final String PARAMETERS_MAX_SIZE="parameters.max_size";
    private static final String PARAMETERS_PDB_NAME="parameters.pdb_name";
    private static final String PARAMETERS_ROLES="parameters.roles";
    private static final String PARAMETERS_SOURCE_PDB="parameters.src_pdb_name";
    private static final String PARAMETERS_TENANT_NAME="parameters.tenant_name";
    private static final String PARAMETERS_URL_MAPPING_TYPE="parameters.url_mapping_type";
    private static final String PARAMETERS_URL_MAPPING_PATTERN="parameters.url_mapping_pattern";

    private static final String PROVISION_TENANT_PLAN_PREFIX = "c03a85a4-dc35-46b0-84e1-";
    private static final String PROVISION_TENANT_SQL = "{call pod_cdb_admin.provision_tenant(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}";


    private static final String SERVICE_ID_PREFIX = "c03a85a4-dc35-455f-80e0-";
    // Accepts UNLIMITED, or digits with an optional upper-case K, M, G or T, such as 1024, 42M or
    // 2G. Lowercase units and embedded spaces are rejected because the pattern is anchored at both
    // ends.
    private static final Pattern SIZE_CLAUSE_PATTERN = Pattern.compile("^(UNLIMITED|(\\d+[KMGT]?))$");

    private static final String STATIC_CATALOG = "oracle/dbtools/dbapi/openservicebroker/static_cdb_catalog.tash";

    private static final String TOKEN_KEY_ADMIN_NAME = "admin_name";
    private static final String TOKEN_KEY_AUTO_REST_AUTH = "auto_rest_auth";
    private static final String TOKEN_KEY_CLONE_DATABASE_PLAN = "clone_database_plan_id";
    private static final String TOKEN_KEY_CREATE_DATABASE_PLAN = "create_database_plan_id";
    private static final String TOKEN_KEY_PROVISION_TENANT_PLAN = "provision_tenant_plan_id";
    private static final String TOKEN_KEY_FILE_NAME_CONVERT = "file_name_convert";
    private static final String TOKEN_KEY_MAX_SHARED_TEMP_SIZE = "max_shared_temp_size";
    private static final String TOKEN_KEY_MAX_SIZE = "max_size";
    private static final String TOKEN_KEY_PDB_NAME = "pdb_name";
    private static final String TOKEN_KEY_ROLES = "roles";
    private static final String TOKEN_KEY_SERVICE_ID = "service_id";
    private static final String TOKEN_KEY_SOURCE_PDB = "src_pdb_name";
    private static final String TOKEN_KEY_TEMP_FILE_REUSE = "temp_file_reuse";

    private static final String TOKEN_KEY_URL_MAPPING_PATTERN = "url_mapping_pattern";
    private static final String TOKEN_KEY_URL_MAPPING_TYPE = "url_mapping_type";

    // The package name is upper-cased and checked with simple_sql_name. An invalid name raises an
    // SQLException, which doesPackageExist turns into false.
    private static final String VERIFY_PACKAGE_STMT = "select 1 from all_procedures where object_type = 'PACKAGE' and object_name = upper(dbms_assert.simple_sql_name(:package_name))";
    // The name is upper-cased before comparison, so "sales" matches SALES. An invalid name raises
    // an SQLException, which callers report as InvalidParameter rather than as a missing database.
    private static final String VERIFY_PDB_STMT = "select 1 from dba_pdbs where pdb_name = upper(dbms_assert.simple_sql_name(:pdb_name))";

}
