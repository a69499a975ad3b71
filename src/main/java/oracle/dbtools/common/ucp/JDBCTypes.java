package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Checks of JDBC object types that see through wrappers, such as a pool's lent connections.
 */
public final class JDBCTypes {
    private JDBCTypes() {
    }

    /**
     * @return true when the object is of the type, or is a JDBC wrapper for it
     */
    public static boolean isInstanceOf(Class<?> type, Object object) {
        if (type.isInstance(object)) {
            return true;
        }
        try {
            return object instanceof Wrapper && ((Wrapper) object).isWrapperFor(type);
        } catch (SQLException e) {
            return false;
        }
    }
}
