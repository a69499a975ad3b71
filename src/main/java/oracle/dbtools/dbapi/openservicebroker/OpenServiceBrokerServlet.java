/*
 * Serves the broker's two routes on one database connection. A GET reads the handler's catalog
 * template from the class path and renders it with ids that end in a hash of the connection. A PUT
 * parses the provisioning request, checks that it names a plan and passes it to the handler. Every
 * request first asks the database for its container name and then builds a fresh handler around
 * this servlet, so the servlet keeps no state between requests beyond its injected collaborators.
 */
package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The Open Service Broker API of a database pool: {@code GET .../openservicebroker/v2/catalog}
 * lists the services and plans the pool offers, and
 * {@code PUT .../openservicebroker/v2/service_instances/:instance_id} provisions one. The root
 * container of a container database ({@code CDB$ROOT}) offers pluggable databases
 * ({@link CDBServiceHandler}); a pluggable database or a database that is no container offers
 * users ({@link NonCDBServiceHandler}).
 * The ids in the catalog end with a group derived from the pool's connection (its URL and user).
 */
@Provides
@Dispatches({
    // Both routes are served by this one servlet; the GET and PUT methods here select doGet and
    // doPut.
    @PathTemplate(name = "osbCatalog", value = OpenServiceBrokerServlet.URI + "catalog", methods = {"GET"}),
    @PathTemplate(name = "osbProvision", value = OpenServiceBrokerServlet.URI + "service_instances/:instance_id", methods = {"PUT"})
})
@EnabledBy("database.api.enabled")
public class OpenServiceBrokerServlet extends AbstractOpenServiceBroker {

    @Inject
    OpenServiceBrokerServlet(@Optional Connection defaultConnection, @Optional @Named("admin") Connection adminConnection,
            Log log, ObjectMapper mapper, IOStreams streams, ClassLoaderResources classLoaderResources,
            TashTemplates templates) {
        // Prefers the pool's default connection and falls back to the admin connection only when
        // there is no default one.
        super(defaultConnection == null ? adminConnection : defaultConnection, log, mapper, streams, classLoaderResources, templates);
        // With neither connection injected, the servlet refuses to be created instead of failing
        // on its first request.
        if (connection() == null) {
            throw DependencyNotAvailableException.notAvailable(OpenServiceBrokerServlet.class);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        OpenServiceBrokerHandler handler = handler();
        // The try block closes the template stream even when rendering fails.
        try (InputStream is = classLoaderResources().get(handler.staticCatalogPath()).inputStream()) {
            // The template is compiled from its text with no name, then its tokens are filled with
            // the ids for this pool.
            String catalog = template(streams().asString(is), null).render(handler.tokens(encodedPoolIdentifier()));
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType(ContentTypes.JSON.mediaType());
            resp.getWriter().write(catalog);
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ProvisioningRequest request;
        try {
            request = mapper().readValue(req.getInputStream(), ProvisioningRequest.class);
        } catch (JsonProcessingException e) {
            log().finest(e);
            // A body that is not valid JSON, or does not fit ProvisioningRequest, becomes a 400
            // response; the parse error goes only to the log at finest level.
            throw new BadRequestException(e, Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")));
        }
        // plan_id is the one field checked here; every other field is left for the handler to
        // check.
        if (request.plan_id == null) {
            throw new BadRequestException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", "plan_id")));
        }
        handler().provision(request, resp);
    }

    private OpenServiceBrokerHandler handler() {
        try (Statement stmt = connection().createStatement(); ResultSet rs = stmt.executeQuery(CDB_QUERY)) {
            // A query that returns no row, or any container name other than CDB$ROOT (in any
            // case), selects the non-container handler.
            boolean cdb = rs.next() && "CDB$ROOT".equalsIgnoreCase(rs.getString(1));
            return cdb ? new CDBServiceHandler(this) : new NonCDBServiceHandler(this);
        } catch (SQLException e) {
            // A failed query is reported as a server error, not a client error.
            throw new InternalServerException(e);
        }
    }

    private String encodedPoolIdentifier() {
        try {
            // Hashes "<url>|<user>", so two pools that reach the same URL as different users get
            // different ids.
            String pool = connection().getMetaData().getURL() + "|" + connection().getMetaData().getUserName();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pool.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Keeps the first 6 of the 32 digest bytes as two lowercase hex digits each, giving 12
            // characters. For example, bytes 0x0a 0xff 0x10 0x00 0x7c 0x3e become "0aff10007c3e".
            for (int i = 0; i < 6; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (SQLException | NoSuchAlgorithmException e) {
            throw new InternalServerException(e);
        }
    }

    public static final String URI = "/openservicebroker/v2/";
    // Returns the current container's name, such as CDB$ROOT in the root of a container database.
    private static final String CDB_QUERY = "select sys_context('USERENV', 'CON_NAME') from dual";
    private static final long serialVersionUID = 1L;
}
