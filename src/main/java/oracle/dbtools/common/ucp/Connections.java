package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives borrowed connections back to their pool.
 */
public final class Connections {
    private static final Connections INSTANCE = new Connections();

    private Connections() {
    }

    public static Connections getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the connection, which returns it to its pool. A null or already closed connection is
     * left alone.
     */
    public void close(Connection connection) throws SQLException {
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }
}
