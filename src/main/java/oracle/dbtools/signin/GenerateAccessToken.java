/*
 * Issues a bearer access token for an ORDS-enabled database user and prints it as one JSON line to
 * an injected stdout. execute reads the pool, PDB name, database user, base URL and redirect path
 * from a values map. It builds a DataSourceIdentifier for the service "pdbName + suffix", checks
 * the user through JDBCSchemaChecker, and then signs an AccessTokenPayload with the crypto keys
 * for that data source. The feature runs only when the enable flag is set and a service name
 * suffix is configured; every refusal is thrown as GenerateAccessTokenException.
 */
package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaChecker;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class GenerateAccessToken {
  private final String administratorRoleName;
  private final TimingClock clock;
  private final DataSourceTargets dataSources;
  private final String dbServiceNameSuffix;
  private final boolean enabled;
  private final Log log;
  private final RoleBasedPrincipals principals;
  private final SchemaTargets schemas;
  /**
   * Destination for the JSON output, injected by the name "stdout" rather than taken from
   * System.out.
   */
  private final Appendable stdout;
  private final TimeDuration tokenLifetime;
  private final SecureEntropy secureEntropy;
  private final DynamicCryptoKeysProvider cryptoKeysProvider;

  @Inject
  GenerateAccessToken(Log log, TimingClock clock, DataSourceTargets dataSources, SchemaTargets schemas, RoleBasedPrincipals principals,
        @Named("security.generate.token.enabled") boolean generateAccessTokenEnabled, @Named("security.generate.token.lifetime") TimeDuration tokenLifetime,
        @Optional @Named("db.serviceNameSuffix") String dbServiceNameSuffix, @Optional @Named("jdbc.auth.admin.role") String administratorRoleName,
        @Named("stdout") Appendable stdout, SecureEntropy secureEntropy, DynamicCryptoKeysProvider cryptoKeysProvider) {
    // Sets a JVM-wide system property as a side effect of construction, so it affects the whole
    // process, not just this object.
    System.setProperty("logging.quiet", "true");
    this.log = log;
    this.clock = clock;
    this.schemas = schemas;
    this.dataSources = dataSources;
    this.principals = principals;
    this.tokenLifetime = tokenLifetime;
    // Both conditions are required: with the flag on but no suffix, enabled is false and every
    // execute call fails.
    this.enabled = generateAccessTokenEnabled && dbServiceNameSuffix != null;
    this.dbServiceNameSuffix = dbServiceNameSuffix;
    this.administratorRoleName = administratorRoleName;
    this.stdout = stdout;
    this.secureEntropy = secureEntropy;
    this.cryptoKeysProvider = cryptoKeysProvider;
  }

  public void execute(Map<String, Object> values) throws Exception {
    if (!enabled) {
      reportError("The generate-access-token feature is not enabled");
    } else {
      // Only "pool" has a default ("apex"); the other keys are dereferenced directly, so a missing
      // key throws NullPointerException.
      String pool = get(values, "pool", "apex");
      String pdbName = values.get("pdb-name").toString();
      // The suffix is appended with no separator, so pdb-name "pdb1" and suffix ".svc" give
      // service "pdb1.svc".
      String fullyQualifiedServiceName = pdbName + dbServiceNameSuffix;
      String databaseUser = values.get("database-user").toString();
      URI baseUrl = URIs.create(values.get("base-url").toString());
      String redirectPath = values.get("redirect-path").toString();

      // The identity targets the ORDS public user pool with the requested user as schema; the same
      // id is used for the data source and the schema target.
      DataSourceIdentifier id = DataSourceIdentifier.builder(pool)
            .poolType(PoolType.ORDS_PUBLIC_USER)
            .schemaType(SchemaType.ORDS)
            .schema(databaseUser)
            .service(fullyQualifiedServiceName)
            .build();
      DataSourceTarget dataSource = dataSources.target(id);
      JDBCSchemaChecker checker = new JDBCSchemaChecker(principals, dataSource, administratorRoleName);
      JDBCSchemaChecker.SchemaStatus status = checker.check();
      // The prohibited check runs first, so a prohibited user gets that message even if the user
      // is also not ORDS enabled.
      if (status.prohibitedUser) {
        reportError("The specified database user is prohibited from being ORDS enabled");
      } else if (!status.ordsEnabled) {
        reportError("The specified database user is not ORDS enabled");
      } else {
        SchemaTarget schema = schemas.schemaTarget(id);
        AccessTokenPayloads payloads = new AccessTokenPayloads(log, clock, cryptoKeysProvider.getSchemaCryptoKeys(dataSource),
              principals, tokenLifetime, secureEntropy);
        AccessTokenPayload payload = new AccessTokenPayload(id, status.principal, redirectPath);
        String accessToken = payloads.tokenPayload(payload);

        // Each step appends a trailing slash so the next resolve adds a segment: a base path
        // "/ords/", PDB "pdb1" and schema base path "hr" give "/ords/pdb1/hr/sign-in/token". A
        // base without a trailing slash has its last segment replaced instead.
        URI pdbUrl = baseUrl.resolve(pdbName + '/');
        URI schemaUrl = pdbUrl.resolve(schema.basePath() + '/');
        URI loginUrl = schemaUrl.resolve("sign-in/token");

        // expires_in is the payloads' token lifetime converted to seconds.
        JSONResponse.write(stdout, "access_token", accessToken, "token_type", "bearer", "expires_in",
              payloads.tokenLifeTime().convertTo(TimeUnit.SECONDS), "login_url", loginUrl.toASCIIString());
        stdout.append('\n');
      }
    }
  }

  /**
   * Returns the default only for an absent or null entry; any other value is converted with
   * toString.
   */
  private String get(Map<String, Object> values, String name, String defaultValue) {
    Object value = values.get(name);

    return value == null ? defaultValue : value.toString();
  }

  /**
   * Always throws, so each branch that calls it ends there.
   */
  private void reportError(String msg) throws IOException {
    throw new GenerateAccessTokenException(msg);
  }
}
