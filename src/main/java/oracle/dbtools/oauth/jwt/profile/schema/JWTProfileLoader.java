/*
 * Loads the current schema's JWT profile from ORDS_METADATA.USER_ORDS_JWT_PROFILE and builds a
 * JWTProfile from that row plus globally configured settings. call() delegates to
 * jwtProfile(Connection), which first checks with a PL/SQL name_resolve block that the view can be
 * resolved. It then runs progressively smaller column sets until one works and maps the first row
 * through jwtProfile(ResultSet, ...). An unresolvable view or an empty result becomes
 * JWTProfileNotAvailableException. All queries and the allowed-value lookups share the one
 * injected connection.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.oauth.jwt.common.JWKURLValidator;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileNotAvailableException;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTProfileSettingsUtils;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Each call() re-reads the database, so a loader returns current profile state every time it is
 * invoked rather than a cached one.
 */
@Provides
public class JWTProfileLoader implements Callable<JWTProfile>  {
	
	private final TimeDuration globalAllowedSkew;
	private final TimeDuration globalAllowedAge;
	private final int globalJWKSMaxSize;
	private final TimeDuration globalJWKSConnectionTimeout;
	private final TimeDuration globalJWKSReadTimeout;
	private final String configuredAllowedJwkUrls;
	private final String configuredAllowedScopes;
	private final String configuredAllowedRoles;
	private final Connection conn;
	private final Log log;
	/**
	 * The block's output variables are discarded, so successful execution only proves that the
	 * view name resolves for this connection.
	 */
	private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE = "DECLARE schema  VARCHAR2(30); part1 VARCHAR2(30); part2 VARCHAR2(30); dblink  VARCHAR2(30); part1_type  NUMBER(10); object_number NUMBER(10);BEGIN  dbms_utility.name_resolve('ords_metadata.user_ords_jwt_profile', 0, schema, part1, part2, dblink, part1_type, object_number);END;";
	/**
	 * The three queries hold the oldest, middle and newest column sets. Each adds one column to
	 * the previous one: role_claim_name, then authorization_server_url.
	 */
	private static final String JWT_PROPERTIES_STMT = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";
	private static final String JWT_RBAC_PROPERTIES_STMT = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, role_claim_name FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";
	private static final String JWT_AUTHORIZATION_SERVER_RBAC_PROPERTIES_STMT = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, role_claim_name, authorization_server_url FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

	/**
	 * This constructor passes null for the allowed scopes and roles. Those nulls reach
	 * JWTProfileSettingsUtils.effectiveAllowedValues as the configured values.
	 */
	public JWTProfileLoader(Log log, 
			@Named("ords") Connection conn, 
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge, 
			@Named("security.jwks.size") int jwksMaxSize, 
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout, 
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional @Named("security.jwks.allowed.urls") String allowedJwkUrls) {
		this(log, conn, allowedSkew, allowedAge, jwksMaxSize, jwksConnectionTimeout, jwksReadTimeout, allowedJwkUrls, null, null);
	}

	/**
	 * This is the constructor the injector uses, so the scopes and roles settings are supplied
	 * when configured.
	 */
	@Inject
	public JWTProfileLoader(Log log,
			@Named("ords") Connection conn,
			@Named("security.jwt.allowed.skew") TimeDuration allowedSkew,
			@Named("security.jwt.allowed.age") TimeDuration allowedAge,
			@Named("security.jwks.size") int jwksMaxSize,
			@Named("security.jwks.connection.timeout") TimeDuration jwksConnectionTimeout,
			@Named("security.jwks.read.timeout") TimeDuration jwksReadTimeout,
			@Optional @Named("security.jwks.allowed.urls") String allowedJwkUrls,
			@Optional @Named("security.jwt.profile.allowed.scopes") String allowedScopes,
			@Optional @Named("security.jwt.profile.allowed.roles") String allowedRoles) {
		this.log = log;
		this.conn = conn;
		this.globalAllowedSkew = allowedSkew;
		this.globalAllowedAge = allowedAge;
		this.globalJWKSMaxSize = jwksMaxSize;
		this.globalJWKSConnectionTimeout = jwksConnectionTimeout;
		this.globalJWKSReadTimeout = jwksReadTimeout;
		this.configuredAllowedJwkUrls = allowedJwkUrls;
		this.configuredAllowedScopes = allowedScopes;
		this.configuredAllowedRoles = allowedRoles;
	}
	
	@Override
	public JWTProfile call() throws Exception {
		java.util.Optional<JWTProfile> profile = jwtProfile(conn);
		// An absent profile is reported as an exception rather than a null, so callers never
		// receive a null JWTProfile.
		if (profile.isEmpty()) {
			throw new JWTProfileNotAvailableException();
		}
		return profile.get();
	}
	
	/*
	 * Tries the newest column set first and falls back to older ones when
	 * columns or the view are missing (ORA-00904 / ORA-00942).
	 */
	private java.util.Optional<JWTProfile> jwtProfile(Connection conn) throws SQLException, MalformedURLException {
		// When the view does not resolve, no query is attempted and the result is empty.
		if (jwtMetadataAvailable()) {
        	try (Statement stmt = conn.createStatement();
     			ResultSet resultSet = stmt.executeQuery(JWT_AUTHORIZATION_SERVER_RBAC_PROPERTIES_STMT)) {
					// Only the first row is mapped; any further rows are ignored.
					if (resultSet.next()) {
                		return java.util.Optional.of(jwtProfile(resultSet, true, true));
                	}
                    return java.util.Optional.empty();
			} catch (SQLException e) {
				int sqlErrorCode = e.getErrorCode();
				// Any other error code is logged and rethrown through
				// JDBCServletResponseExceptions.handle instead of trying an older column set.
				if (sqlErrorCode != 904 && sqlErrorCode != 942) {
					log.finest("[JWT profile] Unexpected error determining if ORDS is available for JWT profile operations.");
					throw JDBCServletResponseExceptions.handle(e);
				}
			}
			
			log.finest("[JWT profile] Potential mismatch of ORDS version: JWT profile metadata columns missing.");
			try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(JWT_RBAC_PROPERTIES_STMT)) {
				if (rs.next()) {
					return java.util.Optional.of(jwtProfile(rs, true, false));
				}
				return java.util.Optional.empty();
			} catch (SQLException fallbackException) {
				int fallbackErrorCode = fallbackException.getErrorCode();
				if (fallbackErrorCode != 904 && fallbackErrorCode != 942) {
					log.finest("[JWT profile] Unexpected error determining if ORDS is available for JWT profile operations.");
					throw JDBCServletResponseExceptions.handle(fallbackException);
				}
			}
			
			log.finest("[JWT profile] Potential mismatch of ORDS version: status role_claim_name column missing.");
			// This oldest query has no catch, so even ORA-00904 or ORA-00942 propagates here as a
			// raw SQLException.
			try (
					Statement stmt = conn.createStatement(); 
					ResultSet rs = stmt.executeQuery(JWT_PROPERTIES_STMT)) {
				if (rs.next()) {
					return java.util.Optional.of(jwtProfile(rs, false, false));
				}
				return java.util.Optional.empty();
			}
		}
		return java.util.Optional.empty();
	}
	
	/**
	 * Scopes and roles are looked up through the connection each time a row is mapped. A null or
	 * malformed jwk_url makes the URL constructor throw MalformedURLException. The two flags must
	 * match the columns actually selected, or getString throws for the missing column.
	 */
	JWTProfile jwtProfile(ResultSet rs, boolean isRoleClaimNameAvailable, boolean isAuthorizationServerURLAvailable) throws SQLException, MalformedURLException { 
		List<String> allowedScopes = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, "security.jwt.profile.allowed.scopes", configuredAllowedScopes, true);
		List<String> allowedRoles = JWTProfileSettingsUtils.effectiveAllowedValues(conn, log, "security.jwt.profile.allowed.roles", configuredAllowedRoles, true);
		List<String> allowedJwkUrls = JWTProfileSettingsUtils.toList(configuredAllowedJwkUrls);
		URL jwkURL = new URL(rs.getString("jwk_url"));
		// The trust mode records how the schema's JWK URL relates to the configured allowed URL
		// list. It is passed through unchanged to the profile.
		JWTProfile.JWKURLTrustMode trustMode = JWKURLValidator.validateConfiguredSchemaJWKURL(jwkURL, allowedJwkUrls);
		String roleClaimName = isRoleClaimNameAvailable ? rs.getString("role_claim_name") : null;
		// The authorization server URL is normalized against the same allowed JWK URL list used
		// for the JWK URL.
		String authorizationServerURL = isAuthorizationServerURLAvailable
				? JWKURLValidator.normalizeConfiguredSchemaAuthorizationServerURL(rs.getString("authorization_server_url"), allowedJwkUrls)
				: null;
		return new JWTProfile(jwkURL,
				rs.getString("issuer"),
				rs.getString("audience"), 
				getTimeDuration(rs.getBigDecimal("allowed_skew"), globalAllowedSkew),
				getTimeDuration(rs.getBigDecimal("allowed_age"), globalAllowedAge),
				globalJWKSMaxSize,
				globalJWKSConnectionTimeout,
				globalJWKSReadTimeout,
				roleClaimName,
				authorizationServerURL,
				allowedScopes,
				allowedRoles,
				trustMode
				);
	}
	
	/**
	 * Converts a seconds value from the row. For example, 300 gives 300 seconds, null gives
	 * defaultValue, and 0 or -5 gives TimeDuration.disabled(). longValue truncates fractions, so
	 * 0.5 becomes 0 and disables the check.
	 */
	private TimeDuration getTimeDuration(BigDecimal value, TimeDuration defaultValue) {
		if(value == null) {
			return defaultValue;
		}
		long specifiedLongValue = value.longValue();
		if(specifiedLongValue <= 0) {
			return TimeDuration.disabled();
		}
		
		return new TimeDuration(value.longValue(), TimeUnit.SECONDS);
	}
		
	/**
	 * The try body is empty because only whether the statement executes matters. Any SQLException
	 * is logged at fine level and treated as metadata unavailable rather than rethrown.
	 */
	private boolean jwtMetadataAvailable() {
		try (
				PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
				ResultSet rs = stmt.executeQuery()) {
		} catch (SQLException e) {
			log.fine("SQLException reported while trying to verify USER_ORDS_JWT view");
			log.fine(e);
			return false;
		}
		return true;
	}
}
