package oracle.dbtools.json;

import java.io.Flushable;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Makes the program's {@link JSONWriter}s. Acquire it from the application scope, where
 * {@link JSONModule} registers it.
 */
@Provides
public class JSONWriterFactory {

    /**
     * @param stream receives the text as it is written; the writer flushes or closes it only when
     *            it is {@link Flushable} or {@link java.io.Closeable}
     * @return a writer with no container open
     */
    public JSONWriter create(Appendable stream) {
        return new JSONWriterImpl(stream);
    }
}
