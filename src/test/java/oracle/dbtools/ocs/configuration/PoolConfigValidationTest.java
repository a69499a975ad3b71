/*
 * Reads pool and Auto-API spec configurations from JSON with a plain Jackson mapper and checks the
 * validators' message lists, where an empty list means valid. The JSON literals use single quotes,
 * which are swapped for double quotes before parsing. Pool checks run alone and against a global
 * configuration. Spec checks run alone, against one pool and across all specs of a pool. The
 * authorization server URL normaliser is checked for its normalised output and for the failure
 * reason of each refused input.
 */
package oracle.dbtools.ocs.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.ocs.configuration.validator.AutoAPISpecValidator;
import oracle.dbtools.ocs.configuration.validator.PoolAuthorizationServerURLValidator;
import oracle.dbtools.ocs.configuration.validator.PoolAuthorizationServerURLValidator.FailureReason;
import oracle.dbtools.ocs.configuration.validator.PoolAuthorizationServerURLValidator.ValidationException;
import oracle.dbtools.ocs.configuration.validator.PoolConfigValidator;

/**
 * J10: pool configurations read from JSON and the checks made on them.
 */
class PoolConfigValidationTest {

    /**
     * A default mapper, so any trimming or value conversion seen below comes from the
     * configuration classes themselves.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private static PoolConfig pool(String json) throws Exception {
        // Every single quote becomes a double quote, so the JSON literals here cannot contain
        // apostrophes inside their values.
        return JSON.readValue(json.replace('\'', '"'), PoolConfig.class);
    }

    private static AutoApiSpec spec(String json) throws Exception {
        return JSON.readValue(json.replace('\'', '"'), AutoApiSpec.class);
    }

    @Test
    void poolConfigValidator() throws Exception {
        // The authorization server URL has surrounding spaces, and the advanced properties mix a
        // boolean, a number and a null.
        PoolConfig valid = pool("{'displayName':'Sales','poolRouteValue':'sales_1','databaseToolsConnectionId':'conn1',"
                + "'minPoolSize':0,'maxPoolSize':10,'jwtProfileIssuer':'https://issuer.example',"
                + "'jwtProfileAudience':'api','jwtProfileJwkUrl':'https://issuer.example/jwks',"
                + "'jwtProfileAuthorizationServerUrl':'  https://auth.example/  ','databaseActionsStatus':'ENABLED',"
                + "'advancedProperties':{'feature.sdw':true,'jdbc.MaxLimit':20,'note':null}}");
        // Spaces are trimmed on reading, while the trailing slash is kept.
        assertEquals("https://auth.example/", valid.getJwtProfileAuthorizationServerUrl());
        // Scalar advanced property values are held as strings: true becomes "true" and 20 becomes
        // "20".
        assertEquals("true", valid.getAdvancedProperties().get("feature.sdw"));
        assertEquals("20", valid.getAdvancedProperties().get("jdbc.MaxLimit"));
        PoolConfigValidator validator = new PoolConfigValidator();
        assertEquals(List.of(), validator.validate(valid));

        GlobalConfig global = new GlobalConfig();
        global.setMetadataSource(ConfigEnums.MetaDataSource.DATABASE);
        // With metadata source DATABASE the databaseActionsStatus field is accepted; switching to
        // CLOUD makes the same pool produce one message.
        assertEquals(List.of(), validator.validate(valid, global));
        global.setMetadataSource(ConfigEnums.MetaDataSource.CLOUD);
        assertEquals(List.of("databaseActionsStatus is not supported when metadataSource is CLOUD"),
                validator.validate(valid, global));

        // Each field breaks a rule: a slash in the route value, a blank connection id, a negative
        // minimum size, and a role claim and JWK URL without issuer or audience. The JWK URL also
        // has an ftp scheme with user info, and the authorization server URL carries a user and
        // password.
        PoolConfig refused = pool("{'poolRouteValue':'sales/x','databaseToolsConnectionId':' ','minPoolSize':-1,"
                + "'jwtProfileRoleClaimName':'roles','jwtProfileJwkUrl':'ftp://user@jwks.example/keys',"
                + "'jwtProfileAuthorizationServerUrl':'https://u:p@auth.example','advancedProperties':{'feature.mcp':'yes'}}");
        // The messages come in this order, and one field can yield several. The JWK URL gets both
        // a scheme and a credentials message, and the missing issuer and audience are reported
        // twice with different field lists.
        assertEquals(List.of("poolRouteValue must contain only letters, digits, underscores and hyphens",
                "databaseToolsConnectionId cannot be null or empty",
                "jwtProfileJwkUrl , jwtProfileIssuer ,  jwtProfileAudience cannot be null or empty",
                "jwtProfileIssuer ,  jwtProfileAudience cannot be null or empty",
                "jwtProfileJwkUrl must use http:// or https://",
                "jwtProfileJwkUrl must not include embedded credentials",
                "jwtProfileAuthorizationServerUrl must not include embedded credentials",
                "minPoolSize must be greater than or equal to 0",
                "advancedProperties.feature.mcp must be one of true, false"), validator.validate(refused));

        PoolConfig noHost = pool("{'poolRouteValue':'s','databaseToolsConnectionId':'c','jwtProfileIssuer':'i',"
                + "'jwtProfileAudience':'a','jwtProfileJwkUrl':'https:///keys','jwtProfileAuthorizationServerUrl':'ldap://x'}");
        assertEquals(List.of("jwtProfileJwkUrl must specify a valid host",
                "jwtProfileAuthorizationServerUrl must use http:// or https://"), validator.validate(noHost));

        // Advanced property values must be scalars: an object as a value, or an array in place of
        // the map, fails during reading, before any validator runs.
        assertThrows(JsonMappingException.class, () -> pool("{'advancedProperties':{'feature.sdw':{'on':true}}}"));
        assertThrows(JsonMappingException.class, () -> pool("{'advancedProperties':['feature.sdw']}"));
    }

    @Test
    void autoApiSpecValidator() throws Exception {
        AutoAPISpecValidator validator = new AutoAPISpecValidator();
        // An alias of letters, digits and underscore with roles alone is valid.
        assertEquals(List.of(), validator.validate(spec("{'alias':'emp_1','roles':['r']}")));
        // The hyphen breaks the alias rule, and a blank scope still counts as present next to
        // roles.
        assertEquals(List.of("alias must contain only letters, digits and underscores",
                "Roles and Scope cannot be present at the same time"),
                validator.validate(spec("{'alias':'emp-1','roles':['r'],'scope':' '}")));

        // Three pool shapes: no JWT profile, a profile without role claim, and a profile with role
        // claim; the first two also hold a spec with key k1 on object EMP.
        PoolConfig noJwt = pool("{'autoApiSpecs':[{'key':'k1','databaseObjectName':'EMP'}]}");
        PoolConfig scopeJwt = pool("{'jwtProfileIssuer':'i','jwtProfileAudience':'a','jwtProfileJwkUrl':'u',"
                + "'autoApiSpecs':[{'key':'k1','databaseObjectName':'EMP'}]}");
        PoolConfig roleJwt = pool("{'jwtProfileIssuer':'i','jwtProfileAudience':'a','jwtProfileJwkUrl':'u',"
                + "'jwtProfileRoleClaimName':'groups'}");
        AutoApiSpec bearerRoles = spec("{'alias':'dept','securitySchemes':['BEARER'],'roles':['r']}");
        AutoApiSpec bearerScope = spec("{'alias':'dept','securitySchemes':['BEARER'],'scope':'s'}");
        // BEARER needs a pool JWT profile. A profile without a role claim then accepts scope but
        // not roles, and one with a role claim accepts roles but not scope.
        assertEquals(List.of("securitySchemes: BEARER is not supported for this pool JWT profile"),
                validator.validate(bearerScope, noJwt));
        assertEquals(List.of("roles: roles are not supported for this pool JWT profile"),
                validator.validate(bearerRoles, scopeJwt));
        assertEquals(List.of(), validator.validate(bearerScope, scopeJwt));
        assertEquals(List.of(), validator.validate(bearerRoles, roleJwt));
        assertEquals(List.of("scope: scope is not supported for this pool JWT profile"),
                validator.validate(bearerScope, roleJwt));
        // Key k2 with alias emp clashes with spec k1, whose base path comes from object name EMP
        // as /emp/. Reusing key k1 counts as the same spec, and alias Emp passes, so the
        // comparison keeps case.
        assertEquals(List.of("alias: base path '/emp/' is not unique within the pool"),
                validator.validate(spec("{'key':'k2','alias':'emp'}"), scopeJwt));
        assertEquals(List.of(), validator.validate(spec("{'key':'k1','alias':'emp'}"), scopeJwt));
        assertEquals(List.of(), validator.validate(spec("{'key':'k2','alias':'Emp'}"), scopeJwt));

        // Whole-pool validation prefixes messages with the spec index: index 2 lacks a profile for
        // BEARER, and indexes 2 and 3 both repeat /emp/ from index 0, which itself is not
        // reported.
        PoolConfig pool = pool("{'autoApiSpecs':[{'databaseObjectName':'EMP'},{'alias':'dept'},"
                + "{'alias':'emp','securitySchemes':['BEARER']},{'alias':'emp'}]}");
        assertEquals(List.of(
                "autoApiSpecs[2].securitySchemes: BEARER is not supported for this pool JWT profile",
                "autoApiSpecs[2].alias: base path '/emp/' is not unique within the pool",
                "autoApiSpecs[3].alias: base path '/emp/' is not unique within the pool"), validator.validate(pool));
        // Its single spec uses no BEARER and has a unique path, so nothing is reported.
        assertEquals(List.of(), validator.validate(noJwt));
    }

    @Test
    void authorizationServerURL() {
        // Normalising trims, lower-cases scheme and host, drops the default port 443 and keeps the
        // path as given.
        assertEquals("https://auth.example/oauth2/v1",
                PoolAuthorizationServerURLValidator.normalizeOptionalURL("  HTTPS://Auth.Example:443/oauth2/v1 "));
        // An IPv6 host and a non-default port come back unchanged.
        assertEquals("http://[::1]:8080/token", PoolAuthorizationServerURLValidator.normalizeOptionalURL("http://[::1]:8080/token"));
        // Blank input counts as absent and yields null rather than a failure.
        assertNull(PoolAuthorizationServerURLValidator.normalizeOptionalURL("   "));
        assertEquals(FailureReason.INVALID_SCHEME, refusal("ftp://auth.example"));
        assertEquals(FailureReason.INVALID_HOST, refusal("https:///token"));
        assertEquals(FailureReason.INVALID_USER_INFO, refusal("https://admin:pw@auth.example"));
        // A space in the host makes the text unparseable, which has its own reason apart from the
        // scheme, host and user-info failures.
        assertEquals(FailureReason.INVALID_URL, refusal("https://auth example"));
    }

    private static FailureReason refusal(String url) {
        // Returns the reason carried by the exception the normaliser throws, and fails the test if
        // nothing is thrown.
        return assertThrows(ValidationException.class,
                () -> PoolAuthorizationServerURLValidator.normalizeOptionalURL(url)).getFailureReason();
    }
}
