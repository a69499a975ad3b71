package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;

/**
 * Provisions a service instance by creating a database user from the request parameters. It then
 * runs a rendered script that grants privileges or roles and, for the ORDS enabled plan, sets up
 * URL mapping and auto REST auth.
 */
public class NonCDBServiceHandler implements OpenServiceBrokerHandler{
	
	private final AbstractOpenServiceBroker osbServlet;
	/** Create a new user */
	private static final String CREATE_USER_SQL = 
			"BEGIN EXECUTE IMMEDIATE 'CREATE USER ' || DBMS_ASSERT.qualified_sql_name(?) || ' IDENTIFIED BY ' || DBMS_ASSERT.enquote_name(?, FALSE) || ' ACCOUNT UNLOCK'; END;";
	
	/**
	 * Prefix of the plan id for the ORDS enabled create user plan.
	 */

	private static final String ORDS_ENABLED_PLAN_PREFIX = "c03a85a4-dc35-c8ef-e432-";
	
	private static final String SERVICE_ID_PREFIX = "c03a85a4-dc35-db7d-3692-";
	
	// Prefix of the plan id for the create user plan
	private static final String CREATE_USER_PLAN_PREFIX = "c03a85a4-dc35-c8ef-971e-";
	
	private static final String CREATE_USER_SQL_TASH = "oracle/dbtools/dbapi/openservicebroker/create_user_sql.tash";
	
	private final Resource createUserSQLTash;
	
	private static final String STATIC_CATALOG = 
			"oracle/dbtools/dbapi/openservicebroker/static_catalog.tash";
	
	// tokens used in the create_sql
	private static final String TOKEN_KEY_SERVICE_ID = "service_id";
	private static final String TOKEN_KEY_CREATE_USER_PLAN = "create_user_plan_id";
	private static final String TOKEN_KEY_CREATE_ORDS_USER_PLAN = "create_ords_user_plan_id";
	private static final String TOKEN_KEY_USER = "user";
	private static final String TOKEN_KEY_PRIVILEGE_OR_ROLE = "privilege_or_role";
	private static final String TOKEN_KEY_URL_MAPPING_PATTERN = "url_mapping_pattern";
	private static final String TOKEN_KEY_URL_MAPPING_TYPE = "url_mapping_type";
	private static final String TOKEN_KEY_AUTO_REST_AUTH = "auto_rest_auth";	

	// json request parameter
	private static final String PARAMETERS_USER = "parameters.user";
	private static final String PARAMETERS_PASSWORD = "parameters.password";
	private static final String PARAMETERS_GRANTS = "parameters.grants";
	private static final String PARAMETERS_URL_MAPPING_TYPE = "parameters.url_mapping_type";
	private static final String PARAMETERS_URL_MAPPING_PATTERN = "parameters.url_mapping_pattern";

	/** statement for dropping a user */
	private static final String DROP_USER_STMT = 
			"BEGIN EXECUTE IMMEDIATE 'DROP USER ' || DBMS_ASSERT.qualified_sql_name(?); END;";
	private static final String VERIFY_USER_STMT = "select 1 from all_users where username = upper(dbms_assert.simple_sql_name(:username))";

	private static final int ORA_USER_EXISTS_ERROR_CODE = 1920;
	
	// error prefixes reported by the create user script
	private static final String ORA_INVALID_PRIVILEGE = "ORA-00990";
	private static final String ORA_INVALID_QUALIFIED_SQL_NAME = "ORA-44004";
	private static final String ORA_INVALID_ROLE = "ORA-01919";
	
	private static final String INVALID_GRANT_CHARS = "\"\'\n";

	NonCDBServiceHandler (AbstractOpenServiceBroker osbServlet) {
		this.osbServlet = osbServlet;
		// The template resource is resolved once here and reopened on every provision call.
		this.createUserSQLTash = osbServlet.classLoaderResources().get(CREATE_USER_SQL_TASH);
	}
	
	/**
	 * The provisioning operation (previously known as Create) is responsible for serializing the requested
	 * service instance, allocating the resources required to offer that service to an application,
	 * and executing any application-specific logic that services of that type require when executed.
	 * Writes a JSON success response to <strong>resp</strong> or throws a BadRequestException.
	 * @param resp 
	 */
	@Override
	public void provision (ProvisioningRequest provisioningRequest, HttpServletResponse resp) {
		try {
			CreateUserRequest parameters = osbServlet.mapper().convertValue(provisioningRequest.parameters, CreateUserRequest.class);
			validate(parameters);
		
			try(InputStream userSQLIS = createUserSQLTash.inputStream()){
				String userSQLString = osbServlet.streams().asString(userSQLIS);
				TashTemplate template = osbServlet.template(userSQLString, null);
				Map<String, ?> tokens = tokens(provisioningRequest.plan_id, parameters);

				String script = template.render(tokens);
			
				// The user must exist before the script runs, because the script grants to and
				// configures that account. Rendering comes first, so a template failure never
				// leaves a user behind.
				createUser(parameters.user, parameters.password);
				
				osbServlet.log().fine("OpenServiceBrokerServlet create user PL/SQL script generated for user " + parameters.user);	
			
				// run create user script to create and configure user
				String result = runScript(script);
				// Success is recognised only by the whole trimmed script output equalling the
				// SQL*Plus-style completion line. Any other text, or null output, counts as
				// failure and drops the new user.
				if (result == null || !result.trim().equals("PL/SQL procedure successfully completed.")) {
					String errorReport = ""; 
					osbServlet.log().fine("OpenServiceBrokerServlet did not provision a new user. PL/SQL procedure did not successfully complete.");
					if (result != null) {
						errorReport = osbServlet.errorReport(result);
						osbServlet.log().fine("OpenServiceBrokerServlet result: " + errorReport);
					}
					// Drop the user created above so a failed script leaves no half-configured
					// account. Cleanup errors are only logged, so the original script error is
					// still the one reported.
					try {
						if (doesUserExist(parameters.user)) {
							dropUser(parameters.user);
						}
					} catch (SQLException ex) {
							osbServlet.log().fine(ex);
					} // ignore failures while cleaning up
					// check if this is a Bad Request with invalid parameters error based on error code
					if (errorReport!=null && (errorReport.startsWith(ORA_INVALID_PRIVILEGE) || errorReport.startsWith(ORA_INVALID_ROLE))) {
						throw new BadRequestException(Reason.reason("request", 
								new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_GRANTS)));
					}
					if (errorReport!=null && errorReport.startsWith(ORA_INVALID_QUALIFIED_SQL_NAME)) {
						throw new BadRequestException(Reason.reason("request", 
								new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_USER)));
					}
					throw new BadRequestException(Reason.reason("request", 
							new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", errorReport)));
				} else {
					try(JsonGenerator json = osbServlet.createGenerator(resp.getWriter())) {
						// respond with status code 201 (201 Created)
						resp.setStatus(HttpServletResponse.SC_CREATED);
						resp.setContentType(ContentTypes.JSON.mediaType());
						json.writeStartObject();
						{
							json.writeStringField("state", "succeeded");
							json.writeStringField("description", "Created user " + parameters.user);
						}
						json.writeEndObject();
					} catch (IOException ioException) {
						throw new InternalServerException(ioException);
					}
				}
			} catch (IOException e) {
				// An I/O failure while reading the template or running the script also drops any
				// user already created, then is logged and answered as a server error.
				try {
					if (doesUserExist(parameters.user)) {
						dropUser(parameters.user);
					}
				} catch (SQLException ex) {
						osbServlet.log().fine(ex);
				} // ignore failures while cleaning up
				osbServlet.log().severe(e);
				throw new InternalServerException(e);
			}
		} catch(IllegalArgumentException e){
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters", "parameters")));
		} catch (SQLException e) {
			osbServlet.log().fine(e);
			// For example "ORA-44004: ...\nORA-06512: ..." becomes "ORA-44004: ...", so the prefix
			// test below sees the first error only.
			String errorMessage = sqlErrorMessage(e);
			if (errorMessage!=null && errorMessage.startsWith(ORA_INVALID_QUALIFIED_SQL_NAME)) {
				throw new BadRequestException(Reason.reason("request", 
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_USER)));
			}
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "ERROR_PROCESSING_REQUEST", "Invalid request parameters", errorMessage)));
		}
	}
	
	/**
	 * The catalog operation provides the service broker with a list of the service classes that a
	 * particular broker makes available to organizations. The output from the catalog operation
	 * describes the service offerings and their associated service plans.
	 * @return path of the static catalog template
	 */
	@Override
	public String staticCatalogPath() {
		return STATIC_CATALOG;
	}

	@Override
	public Map<String, String> tokens(String encodedPoolIdentifier) {
		Map<String, String> tokens = new HashMap<>();
		// Catalog ids are a fixed prefix plus the encoded pool identifier, e.g.
		// CREATE_USER_PLAN_PREFIX + "abc" gives "c03a85a4-dc35-c8ef-971e-abc". provision relies on
		// these prefixes to tell the plans apart.
		tokens.put(TOKEN_KEY_SERVICE_ID, SERVICE_ID_PREFIX + encodedPoolIdentifier);
		tokens.put(TOKEN_KEY_CREATE_USER_PLAN, CREATE_USER_PLAN_PREFIX + encodedPoolIdentifier);
		tokens.put(TOKEN_KEY_CREATE_ORDS_USER_PLAN, ORDS_ENABLED_PLAN_PREFIX + encodedPoolIdentifier);
		return tokens;
	}

	/**
	 * Run a SQL script on the servlet's connection
	 * @return the script output
	 * @throws IOException
	 */
	protected String runScript(String sql) throws IOException{
		// Returns the script's textual output, which provision compares against the success line.
		return SQLScripts.execute(osbServlet.connection(), sql);
	}

	/**
	 * 
	 * @param sql
	 * @return a callableStatement for the given <strong>sql</strong>
	 * @throws SQLException
	 */
	protected CallableStatement statement(final String sql) throws SQLException {
		return osbServlet.connection().prepareCall(sql);
	}

	/**
	 * Execute a statement using the passed in parameters
	 * @param sql
	 * @param parameters
	 * @throws SQLException
	 */
	protected void executeStatement(final String sql, final String... parameters) throws SQLException {
		try (CallableStatement stmt = statement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				// JDBC parameter indexes are 1-based, so parameters[0] binds to the first
				// placeholder.
				stmt.setString(i + 1, parameters[i]);
			}
			stmt.execute();
		}

	}

	protected boolean doesUserExist(final String user) throws SQLException {
		try (PreparedStatement ps = osbServlet.connection().prepareStatement(VERIFY_USER_STMT)) {
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			// True when at least one row matches. The name is upper-cased before lookup, so
			// "scott" finds SCOTT; names that dbms_assert rejects raise SQLException instead.
			return rs.next();
		}
	}

	private void createUser(String user, String password) throws SQLException {
		try {
			executeStatement(CREATE_USER_SQL, user, password);
		} catch (SQLException e) {
			// ORA-01920 (user already exists) fails the request, so neither the script nor its
			// cleanup touches an account this call did not create. Since validate rejects existing
			// users, this only arises if the user appears between that check and this call.
			if (e.getErrorCode() == ORA_USER_EXISTS_ERROR_CODE) {
				osbServlet.log().fine("OpenServiceBrokerServlet create user failed because the user already exists: " + user);
			}
			throw e;

		}

	}
	
	private String sqlErrorMessage(SQLException e) {
		 String message = e.getMessage();
		 // Keeps only the first line of the driver message; a null message yields null.
		 return message == null ? null: message.split("\\r?\\n")[0];
	}


	/**
	 * Drop (delete) the user named
	 * @param user
	 * @throws SQLException
	 */
	private void dropUser(String user) throws SQLException {
		executeStatement(DROP_USER_STMT, user);
	}

	/**
	 * A set of tokens to be used when processing the create_sql.
	 * Handles conditionals by not including the tokens based on the plan_id provided.
	 * 
	 * @param plan_id
	 * @param parameters
	 * @return
	 */
	private Map<String, ?> tokens(String plan_id, CreateUserRequest parameters){
		Map<String, Object> tokens = new HashMap<>();
		tokens.put(TOKEN_KEY_USER, parameters.user);
		// validate rejects an empty list, so on the provisioning path this branch always runs.
		if(!parameters.grants.isEmpty()) {
			List<AssociativeArray<String, String>> grants = new ArrayList<>();
			for(String privilege_or_role : parameters.grants){
				Map<String, String> context = new HashMap<>();
				context.put(TOKEN_KEY_PRIVILEGE_OR_ROLE, privilege_or_role);
				// Each grant entry carries the user as well, so the template can name the grantee
				// inside the grants loop.
				context.put(TOKEN_KEY_USER, parameters.user);
				grants.add(AssociativeArrays.fromMap(context));
			}
			tokens.put("grants", grants);		
		}
		// Only plan ids built from ORDS_ENABLED_PLAN_PREFIX get the URL mapping and auto REST
		// tokens. For other plans these tokens are absent, so the template's conditional sections
		// are skipped.
		if(plan_id.startsWith(ORDS_ENABLED_PLAN_PREFIX)) {
			// add patterns and roles for auto REST auth for ORDS enabled plan
			tokens.put(TOKEN_KEY_URL_MAPPING_TYPE, parameters.urlMappingType);
			tokens.put(TOKEN_KEY_URL_MAPPING_PATTERN, parameters.urlMappingPattern);
			// The template receives the flag as the string "true" or "false".
			tokens.put(TOKEN_KEY_AUTO_REST_AUTH, Boolean.toString(parameters.autoRESTAuth));
		}
		return tokens;
	}
	
	/**
	 * Validate the JSON parameters present in a provisioning request body.
	 * If valid, continue; otherwise throw a BadRequestException 
	 * @param parameters
	 * @throws BadRequestException
	 */
	private void validate(CreateUserRequest parameters) {
		if (parameters == null) { // if the service plan requires parameters, the consumer must provide them
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", "parameters")));
		} 
		if(NullOrEmpty.nullOrEmpty(parameters.user)){
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_USER)));
		}		
		if(osbServlet.containsIllegalChars(parameters.user.toCharArray())) {
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_USER)));
		}
		try {
			// Checked before the password, so a request naming an existing user is rejected for
			// that reason even if the password is missing. A lookup failure is reported as an
			// invalid user name.
			if(doesUserExist(parameters.user)) {
				throw new BadRequestException(Reason.reason("request", 
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameterAlreadyExists", "Invalid request parameters", PARAMETERS_USER, parameters.user)));
			}
		} catch (SQLException e) {
			osbServlet.log().finer(e);
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_USER)));		}
	
		if(NullOrEmpty.nullOrEmpty(parameters.password)) {
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_PASSWORD)));		
		}
		if(osbServlet.containsIllegalChars(parameters.password.toCharArray())) {
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_PASSWORD)));
		}
		if (parameters.grants.isEmpty()) {
			throw new BadRequestException(Reason.reason("request", 
					new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", PARAMETERS_GRANTS)));		
		}
		for(String grant : parameters.grants){
			// Grants use their own narrower character set: double quote, single quote and newline
			// are refused.
			if(osbServlet.containsIllegalChars(INVALID_GRANT_CHARS, grant.toCharArray())) {
				throw new BadRequestException(Reason.reason("request", 
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_GRANTS)));		
			}
		}
		// urlMappingType can be only "BASE_PATH" or "BASE_URL" but is not a required parameter
		if(parameters.urlMappingType == null) {
			// The default is written back into parameters so tokens() sees BASE_PATH when no value
			// was given.
			parameters.urlMappingType = "BASE_PATH";
		}else {
			// matches() needs the whole string to match, so only the exact, case-sensitive values
			// pass.
			if(!parameters.urlMappingType.matches("BASE_PATH|BASE_URL")) {
				throw new BadRequestException(Reason.reason("request", 
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_URL_MAPPING_TYPE)));
			}
		}
		// urlMappingPattern can any string (including spaces...) 
		if(parameters.urlMappingPattern != null) {
			if(osbServlet.containsIllegalChars(parameters.urlMappingPattern.toCharArray())) {
				throw new BadRequestException(Reason.reason("request", 
						new TranslatableMessage(DBAPIMessages.class, "InvalidParameter", "Invalid request parameters", PARAMETERS_URL_MAPPING_PATTERN)));
			}
		}
		// autoRESTAuth can be set to true/false if provided
	}
}
