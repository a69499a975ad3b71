/*
 * Turns a module file into a request handler in two stages. using() parses the XML once into a
 * list of Handler objects, each holding a compiled path regex, an HTTP method and a SQL query, and
 * returns a delegate that closes over that list. At request time service() walks the list in
 * document order, and the first handler whose method and path both match runs its query through
 * respond(), which streams the rows as JSON. The one connection chosen at construction is shared
 * by every module and request this instance serves.
 */
package oracle.dbtools.rest.resource.modules;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads resource modules from XML files on the class path and serves them on the request's
 * connection (the schema's, else the admin connection). A module file has the form:
 *
 * <pre>
 * &lt;module base="/database/datapump/"&gt;
 *   &lt;template uri="jobs/"&gt;
 *     &lt;handler method="GET"&gt;select job_name, state from user_datapump_jobs&lt;/handler&gt;
 *   &lt;/template&gt;
 * &lt;/module&gt;
 * </pre>
 *
 * A template matches when the request path ends with the base followed by the template's uri; a
 * {@code :name} segment of the uri matches one segment, up to a {@code /} or {@code ,}, and is
 * bound to the {@code :name} binds of the query. A handler answers 200 with
 * {@code {"items":[...],"count":n}}, one object per row whose fields are the lower-cased column
 * names.
 */
@Provides
public class ResourceModuleDelegates {

    @Inject
    ResourceModuleDelegates(@Optional Connection defaultConnection, @Optional @Named("admin") Connection adminConnection,
            ObjectMapper mapper) {
        // With neither connection available there is nothing to run queries on, so the instance is
        // reported as not available instead of being built.
        if (defaultConnection == null && adminConnection == null) {
            throw DependencyNotAvailableException.notAvailable(ResourceModuleDelegates.class);
        }
        // The schema connection wins when both are present.
        this.connection = defaultConnection == null ? adminConnection : defaultConnection;
        this.mapper = mapper;
    }

    /**
     * The module read from the class path resource at {@code path}.
     */
    public ResourceModuleDelegate using(String path) throws IOException {
        try (InputStream is = ResourceModuleDelegates.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream gives null rather than throwing when nothing is at the path.
            if (is == null) {
                throw new IOException("Resource module not found: " + path);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejects any document carrying a DOCTYPE declaration, so the parser resolves no
            // external entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(is);
            Element module = document.getDocumentElement();
            List<Handler> handlers = new ArrayList<>();
            // getElementsByTagName returns matching descendants at any depth in document order,
            // and that order becomes the order in which handlers are tried.
            NodeList templates = module.getElementsByTagName("template");
            for (int i = 0; i < templates.getLength(); i++) {
                Element template = (Element) templates.item(i);
                NodeList methods = template.getElementsByTagName("handler");
                for (int j = 0; j < methods.getLength(); j++) {
                    Element handler = (Element) methods.item(j);
                    // A missing base or uri attribute reads as an empty string, so the template
                    // path is just the other part; the query text is trimmed of surrounding
                    // whitespace.
                    handlers.add(new Handler(module.getAttribute("base") + template.getAttribute("uri"),
                            handler.getAttribute("method"), handler.getTextContent().trim()));
                }
            }
            // Because of these casts, the delegate serves only HTTP servlet requests.
            return (request, response) -> service(handlers, (HttpServletRequest) request, (HttpServletResponse) response);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private boolean service(List<Handler> handlers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // URI.getPath decodes percent escapes, so handler patterns match the decoded path.
        String path = URI.create(request.getRequestURI()).getPath();
        for (Handler handler : handlers) {
            Matcher matcher = handler.path.matcher(path);
            // The method comparison ignores case. The regex must match the whole path, but its
            // leading .* lets any prefix come before the module base.
            if (handler.method.equalsIgnoreCase(request.getMethod()) && matcher.matches()) {
                respond(handler, matcher, response);
                return true;
            }
        }
        // False tells the caller that no response was written.
        return false;
    }

    private void respond(Handler handler, Matcher matcher, HttpServletResponse response) throws IOException {
        try (PreparedStatement ps = connection.prepareStatement(handler.query)) {
            Matcher binds = BIND.matcher(handler.query);
            // Each :name found in the query, left to right, fills the next positional parameter
            // with the path segment captured under that name. For uri jobs/:id/ and path
            // .../jobs/J1/, the bind :id gets J1.
            for (int i = 1; binds.find(); i++) {
                ps.setString(i, matcher.group(binds.group(1)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Status and content type are set before the writer is first used.
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType(ContentTypes.JSON.mediaType());
                ResultSetMetaData meta = rs.getMetaData();
                try (JsonGenerator json = mapper.getFactory().createGenerator(response.getWriter())) {
                    int count = 0;
                    json.writeStartObject();
                    json.writeArrayFieldStart("items");
                    while (rs.next()) {
                        json.writeStartObject();
                        // Numbers go through the mapper so they stay JSON numbers; every other
                        // value becomes its toString text, and SQL NULL becomes JSON null.
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            Object value = rs.getObject(c);
                            json.writeFieldName(meta.getColumnLabel(c).toLowerCase(Locale.ROOT));
                            if (value instanceof Number) {
                                mapper.writeValue(json, value);
                            } else {
                                json.writeString(value == null ? null : value.toString());
                            }
                        }
                        json.writeEndObject();
                        count++;
                    }
                    json.writeEndArray();
                    // count is written after the array, once all rows have been read, and equals
                    // the number of items.
                    json.writeNumberField("count", count);
                    json.writeEndObject();
                }
            }
        } catch (SQLException e) {
            // Failures while preparing, binding or reading the query surface as an internal server
            // error.
            throw new InternalServerException(e);
        }
    }

    private static final class Handler {
        Handler(String uri, String method, String query) {
            // Builds the match regex: each literal piece of the uri is quoted, and each :name
            // becomes a named group of one or more characters other than / and ,. For
            // /database/datapump/jobs/:id/ the regex is .* then the quoted prefix, then
            // (?<id>[^/,]+), then a quoted /.
            StringBuilder regex = new StringBuilder(".*");
            Matcher params = PARAMETER.matcher(uri);
            int last = 0;
            while (params.find()) {
                regex.append(Pattern.quote(uri.substring(last, params.start())));
                regex.append("(?<").append(params.group(1)).append(">[^/,]+)");
                last = params.end();
            }
            regex.append(Pattern.quote(uri.substring(last)));
            this.path = Pattern.compile(regex.toString());
            this.method = method;
            this.query = query;
        }

        final Pattern path;
        final String method;
        final String query;
    }

    private final Connection connection;
    private final ObjectMapper mapper;

    /**
     * Path parameters and query binds are both a letter followed by letters or digits; binds may
     * also contain underscores.
     */
    private static final Pattern PARAMETER = Pattern.compile(":([A-Za-z][A-Za-z0-9]*)");
    private static final Pattern BIND = Pattern.compile(":([A-Za-z][A-Za-z0-9_]*)");
}
