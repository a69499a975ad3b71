package com.oracle.bmc.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Stand-in for the OCI SDK's provider that reads its credentials from a profile of an OCI
 * configuration file: sections headed {@code [PROFILE]} holding {@code key=value} lines, where a
 * profile takes the DEFAULT section's values it does not set itself. A profile needs {@code user},
 * {@code fingerprint}, {@code tenancy} and a {@code key_file} that exists.
 */
public class ConfigFileAuthenticationDetailsProvider implements BasicAuthenticationDetailsProvider {

    private static final String DEFAULT_PROFILE = "DEFAULT";

    private final Map<String, String> values;

    /**
     * @throws IllegalArgumentException when the profile is missing or incomplete
     */
    public ConfigFileAuthenticationDetailsProvider(String configurationFilePath, String profile) throws IOException {
        final Map<String, Map<String, String>> sections = read(Paths.get(configurationFilePath));
        if (!sections.containsKey(profile)) {
            throw new IllegalArgumentException("No profile named " + profile + " in " + configurationFilePath);
        }
        values = new HashMap<>(sections.getOrDefault(DEFAULT_PROFILE, Map.of()));
        values.putAll(sections.get(profile));
        for (String key : List.of("user", "fingerprint", "tenancy", "key_file")) {
            if (values.get(key) == null) {
                throw new IllegalArgumentException("Profile " + profile + " has no " + key);
            }
        }
        final Path keyFile = Paths.get(values.get("key_file").replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        if (!Files.isReadable(keyFile)) {
            throw new IllegalArgumentException("Key file not found: " + keyFile);
        }
    }

    @Override
    public String getKeyId() {
        return values.get("tenancy") + '/' + values.get("user") + '/' + values.get("fingerprint");
    }

    private static Map<String, Map<String, String>> read(Path file) throws IOException {
        final Map<String, Map<String, String>> sections = new HashMap<>();
        Map<String, String> section = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            final String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            if (text.startsWith("[") && text.endsWith("]")) {
                section = sections.computeIfAbsent(text.substring(1, text.length() - 1).trim(), k -> new HashMap<>());
            } else if (section != null && text.indexOf('=') > 0) {
                final int separator = text.indexOf('=');
                section.put(text.substring(0, separator).trim(), text.substring(separator + 1).trim());
            }
        }
        return sections;
    }
}
