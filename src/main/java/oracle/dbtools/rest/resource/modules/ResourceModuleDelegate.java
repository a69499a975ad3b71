package oracle.dbtools.rest.resource.modules;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves the requests that match the templates of one resource module.
 */
public interface ResourceModuleDelegate {

    /**
     * Serves the request when one of the module's templates has a handler for its path and
     * method.
     *
     * @return false when the module has no handler for the request, which is then left untouched
     */
    boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException;
}
