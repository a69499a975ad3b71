package oracle.ucp.config;

import java.util.Properties;

/**
 * Stand-in for the Universal Connection Pool's view of a pool's properties: a copy of the
 * properties set on the pool.
 */
public class PoolProperties extends Properties {
    private static final long serialVersionUID = 1L;
}
