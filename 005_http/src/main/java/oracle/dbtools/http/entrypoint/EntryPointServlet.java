package oracle.dbtools.http.entrypoint;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The servlet entry point; registered by HttpModule, with no behaviour of its own: WebApplicationRequestEntryPoint is the servlet.
 */
@Provides
public class EntryPointServlet {
}
