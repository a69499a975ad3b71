package oracle.dbtools.common.logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that describe the request the current thread is serving (for example its ECID),
 * for log records written while serving it.
 */
public final class RequestLogContext {

    private static final ThreadLocal<Map<String, String>> ATTRIBUTES = ThreadLocal.withInitial(HashMap::new);

    private RequestLogContext() {
    }

    public static String getAttribute(String name) {
        return ATTRIBUTES.get().get(name);
    }

    /** Sets a value; null removes it. */
    public static void setAttribute(String name, String value) {
        if (value == null) {
            ATTRIBUTES.get().remove(name);
        } else {
            ATTRIBUTES.get().put(name, value);
        }
    }
}
