/*
 * Declares the configuration settings that JWT profile checks read, with their defaults and
 * descriptions, and resolves list-valued settings. effectiveAllowedValues asks the schema's
 * property table for a value when schema override is requested and otherwise, or when no row or a
 * query failure results, uses the configured value; toList splits either into trimmed items. Only
 * static members are used, and the private constructor prevents instances.
 */
package oracle.dbtools.oauth.jwt.profile.common.util;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The settings of JWT profiles and the values they take: a setting of a schema, set in its
 * database ({@code ORDS_METADATA.USER_ORDS_PROPERTIES}), replaces the global one.
 */
@Provides
public final class JWTProfileSettingsUtils {
    /**
     * The single named parameter is bound by position as parameter 1.
     */
    private static final String SCHEMA_SETTING = "SELECT property_value FROM ORDS_METADATA.USER_ORDS_PROPERTIES WHERE property_name = :name";

    private JWTProfileSettingsUtils() {
    }

    /**
     * @param schemaOverride whether a value set in the schema's database replaces the configured
     *            one
     * @return the comma-separated values of the setting, empty when it is not set
     */
    public static List<String> effectiveAllowedValues(Connection conn, Log log, String setting, String configured,
            boolean schemaOverride) {
        // When false, the connection is never used.
        if (schemaOverride) {
            try (PreparedStatement ps = conn.prepareStatement(SCHEMA_SETTING)) {
                ps.setString(1, setting);
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row counts; a row whose value is null gives an empty list,
                    // and that empty list still replaces the configured value.
                    if (rs.next()) {
                        return toList(rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                // A failing query, such as one on a database without the property table, is logged
                // at finest and treated as no schema value.
                log.finest("[JWT profile] No schema value of " + setting + ": " + e.getMessage());
            }
        }
        return toList(configured);
    }

    /**
     * @return the trimmed, non-empty items of a comma-separated list; empty for null
     */
    public static List<String> toList(String values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            // Trailing empty pieces are dropped by split and blank ones here; for example " a, ,b
            // ," gives " a", " ", "b " and then [a, b].
            for (String value : values.split(",")) {
                if (!value.isBlank()) {
                    list.add(value.trim());
                }
            }
        }
        return list;
    }

    private static TranslatableMessage description(String key, String text) {
        return new TranslatableMessage(JWTProfileSettingsUtils.class, key, text);
    }

    /**
     * The default 0 turns the clock skew check off.
     */
    @Named("security.jwt.allowed.skew")
    private static final ConfigurationSetting ALLOWED_SKEW = setting("0",
            description("security.jwt.allowed.skew", "Clock skew allowed when a JWT's times are checked; 0 turns the check off"));

    @Named("security.jwt.allowed.age")
    private static final ConfigurationSetting ALLOWED_AGE = setting("0",
            description("security.jwt.allowed.age", "Greatest age of a JWT, from its issue time; 0 turns the check off"));

    /**
     * The default is 100000 bytes.
     */
    @Named("security.jwks.size")
    private static final ConfigurationSetting JWKS_SIZE = setting(100000,
            description("security.jwks.size", "Greatest size in bytes of a JWK set that is fetched"));

    /**
     * Connecting and reading a JWK set each default to five seconds.
     */
    @Named("security.jwks.connection.timeout")
    private static final ConfigurationSetting JWKS_CONNECTION_TIMEOUT = setting("5s",
            description("security.jwks.connection.timeout", "Time allowed to connect to a JWK set URL"));

    @Named("security.jwks.read.timeout")
    private static final ConfigurationSetting JWKS_READ_TIMEOUT = setting("5s",
            description("security.jwks.read.timeout", "Time allowed to read a JWK set"));

    /**
     * No default; when empty, JWKURLValidator accepts only HTTPS JWK URLs.
     */
    @Named("security.jwks.allowed.urls")
    private static final ConfigurationSetting JWKS_ALLOWED_URLS = setting().description(
            description("security.jwks.allowed.urls", "Comma-separated JWK set URLs (or prefixes ending in /) that JWT profiles may name")).build();

    /**
     * No default; the comma-separated value is split with toList.
     */
    @Named("security.jwt.profile.allowed.scopes")
    private static final ConfigurationSetting ALLOWED_SCOPES = setting().description(
            description("security.jwt.profile.allowed.scopes", "Comma-separated scopes that a JWT profile's tokens may grant")).build();

    @Named("security.jwt.profile.allowed.roles")
    private static final ConfigurationSetting ALLOWED_ROLES = setting().description(
            description("security.jwt.profile.allowed.roles", "Comma-separated roles that a JWT profile's tokens may grant")).build();
}
