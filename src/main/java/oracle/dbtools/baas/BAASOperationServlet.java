/*
 * Base class for project-scoped BAAS servlets. For each request, service reads the project id from
 * the matched path template and loads the project, which also resolves the caller's role from a
 * panel-scope bearer token. It then runs the verifier classes named by the subclass's Verifiers
 * annotation in order, and passes control to the normal servlet dispatch only once every check
 * succeeds. Subclasses read the loaded project from the shared field.
 */
package oracle.dbtools.baas;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Base of the servlets that act on a project of the schema: loads the project named by the
 * :project_id path parameter (404 when the schema has none), applies the {@link Verifiers} of the
 * servlet class (401 on the first that refuses), then serves the request.
 */
public abstract class BAASOperationServlet extends HttpServletBase {

    private static final long serialVersionUID = 1L;

    protected final transient Connection conn;
    protected final transient Log log;
    protected final transient PathTemplates pathTemplates;
    /**
     * Set by service on each request before the subclass handler runs. Handlers read the project
     * from here.
     */
    protected transient BAAS.Project project;

    protected BAASOperationServlet(Connection conn, Log log, PathTemplates pathTemplates) {
        this.conn = conn;
        this.log = log;
        this.pathTemplates = pathTemplates;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // The project_id parameter comes from the path template that matched this request.
        String projectId = pathTemplates.matchedTemplate(req).parameter("project_id");
        try {
            // Returns null when no row has this id, which gives a 404. The caller's role may still
            // be null when its token is missing or lacks the panel scope.
            project = BAAS.Project.load(conn, log, req, projectId);
            if (project == null) {
                BAAS.Response.onError(res, HttpServletResponse.SC_NOT_FOUND, "Project not found");
                return;
            }
            // Read from the runtime class, so the concrete subclass's annotation applies.
            Verifiers verifiers = getClass().getAnnotation(Verifiers.class);
            // Without the annotation the loop runs over NONE, and every request that found its
            // project is served.
            for (Class<? extends BAAS.Verifier> type : verifiers == null ? NONE : verifiers.value()) {
                // A fresh verifier is built each time through its no-argument constructor. The
                // first one that returns false ends the request with 401, and the ones after it
                // are skipped.
                if (!type.getDeclaredConstructor().newInstance().verify(req, project)) {
                    BAAS.Response.onError(res, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                    return;
                }
            }
        } catch (SQLException | ReflectiveOperationException e) {
            // SQL failures and verifiers that can't be instantiated surface as a ServletException.
            throw new ServletException(e);
        }
        // Reached only after the project loaded and every verifier passed; it dispatches to doGet,
        // doPost and the other handlers.
        super.service(req, res);
    }

    /**
     * An empty array stands in for a missing annotation, so the loop needs no null check.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends BAAS.Verifier>[] NONE = new Class[0];
}
