package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.http.errors.NotFoundException;

/**
 * Serves the resource that a request's path names: the part of the path after
 * {@code /<basePath>/}. A path without an extension is served from its {@code .html} resource. An
 * HTML resource is rendered as a template (see {@link TashTemplates}) when the request carries
 * template parameters in its {@link #TEMPLATE_PARAMETERS} attribute. A missing resource is a
 * {@link NotFoundException}.
 */
public final class HttpResourceHandler {

    HttpResourceHandler(Resources resources, String basePath) {
        this.resources = resources;
        this.prefix = '/' + basePath + '/';
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        int at = path.indexOf(prefix);
        String name = at < 0 ? "" : path.substring(at + prefix.length());
        if (name.lastIndexOf('.') <= name.lastIndexOf('/')) {
            name += ".html";
        }
        Resource resource = name.contains("..") ? null : resources.get(name);
        if (resource == null) {
            throw new NotFoundException();
        }
        String type = req.getServletContext().getMimeType(name);
        resp.setContentType(type == null ? "application/octet-stream" : type);
        Object parameters = req.getAttribute(TEMPLATE_PARAMETERS);
        try (InputStream in = resource.inputStream()) {
            if (name.endsWith(".html") && parameters instanceof Map) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                resp.setCharacterEncoding("UTF-8");
                resp.getWriter().write(TEMPLATES.template(text, name).render(parameters));
            } else {
                in.transferTo(resp.getOutputStream());
            }
        }
    }

    /**
     * The request attribute that holds the {@code Map} of parameters that HTML resources are
     * rendered with.
     */
    public static final String TEMPLATE_PARAMETERS = HttpResourceHandler.class.getName() + ".templateParameters";
    private static final TashTemplates TEMPLATES = new TashTemplates();
    private final Resources resources;
    private final String prefix;
}
