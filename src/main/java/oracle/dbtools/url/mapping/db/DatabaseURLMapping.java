package oracle.dbtools.url.mapping.db;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * Maps requests to a data source of a pool: the pool itself, or a schema of it under the schema's
 * base path.
 */
public interface DatabaseURLMapping extends URLMapping {

    DataSourceIdentifier id();

    DataSourceTarget target();

    /**
     * @return the rewriting of requests into this mapping's form
     */
    Mapper mapper();

    /**
     * Rewrites a request so its context path ends with the mapping's base path and its path info
     * is the rest.
     */
    interface Mapper {
        HttpServletRequest modified(HttpServletRequest request);
    }
}
