package oracle.dbtools.signin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes one JSON object on a single line.
 */
final class JSONResponse {

    private JSONResponse() {
    }

    /**
     * @param namesAndValues the members in order: name, value, name, value...
     */
    static void write(Appendable out, Object... namesAndValues) throws IOException {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            members.put(namesAndValues[i].toString(), namesAndValues[i + 1]);
        }
        out.append(JSON.writeValueAsString(members));
    }

    private static final ObjectMapper JSON = new ObjectMapper();
}
