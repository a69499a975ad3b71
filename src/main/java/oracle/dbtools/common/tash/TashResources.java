package oracle.dbtools.common.tash;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The templates held as resources (UTF-8 text); see {@link TashTemplates} for their syntax.
 */
public class TashResources {

    public TashResources(Log log, Resources resources) {
        this.log = log;
        this.resources = resources;
    }

    /**
     * @param path the template's path in the resources; a path ending in {@code .html} makes the
     *             template HTML-escape its values
     * @return the compiled template
     * @throws IOException when there is no resource at {@code path} or it cannot be read
     */
    public TashTemplate template(String path) throws IOException {
        Resource resource = resources.get(path);
        if (resource == null) {
            log.warning("Template not found: " + path);
            throw new FileNotFoundException(path);
        }
        try (InputStream in = resource.inputStream()) {
            return TEMPLATES.template(new String(in.readAllBytes(), StandardCharsets.UTF_8), path);
        }
    }

    private static final TashTemplates TEMPLATES = new TashTemplates();
    private final Log log;
    private final Resources resources;
}
