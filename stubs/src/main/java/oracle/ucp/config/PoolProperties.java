package oracle.ucp.config;

import java.util.Properties;

/**
 * Stand-in for the Universal Connection Pool's view of a pool's properties, the type that the
 * pool data source names; the stand-in pool makes none.
 */
public class PoolProperties extends Properties {
    private static final long serialVersionUID = 1L;
}
