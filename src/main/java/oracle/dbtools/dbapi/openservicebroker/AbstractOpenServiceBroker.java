package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;

import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the Open Service Broker handlers use of the servlet that created them: the request's
 * connection, the templates and resources, JSON, the log, and the checks of the values that go
 * into SQL text.
 */
public abstract class AbstractOpenServiceBroker extends HttpServlet {

    protected AbstractOpenServiceBroker(Connection connection, Log log, ObjectMapper mapper, IOStreams streams,
            ClassLoaderResources classLoaderResources, TashTemplates templates) {
        this.connection = connection;
        this.log = log;
        this.mapper = mapper;
        this.streams = streams;
        this.classLoaderResources = classLoaderResources;
        this.templates = templates;
    }

    Connection connection() {
        return connection;
    }

    Log log() {
        return log;
    }

    ObjectMapper mapper() {
        return mapper;
    }

    IOStreams streams() {
        return streams;
    }

    ClassLoaderResources classLoaderResources() {
        return classLoaderResources;
    }

    TashTemplate template(String source, String name) {
        return templates.template(source, name);
    }

    JsonGenerator createGenerator(Writer writer) throws IOException {
        return mapper.getFactory().createGenerator(writer);
    }

    /**
     * True when the value holds a quote, a semicolon or a line break, none of which may go into
     * the SQL text that the handlers build.
     */
    boolean containsIllegalChars(char[] value) {
        return containsIllegalChars(ILLEGAL_CHARS, value);
    }

    /**
     * True when the value holds one of the given characters.
     */
    boolean containsIllegalChars(String illegalChars, char[] value) {
        for (char ch : value) {
            if (illegalChars.indexOf(ch) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The errors of a script's output: from its first {@code ORA-} error on, or the whole output
     * when it names none.
     */
    String errorReport(String scriptOutput) {
        int error = scriptOutput.indexOf("ORA-");
        return (error < 0 ? scriptOutput : scriptOutput.substring(error)).trim();
    }

    private final Connection connection;
    private final Log log;
    private final ObjectMapper mapper;
    private final IOStreams streams;
    private final ClassLoaderResources classLoaderResources;
    private final TashTemplates templates;

    private static final String ILLEGAL_CHARS = "\"';\n\r";
    private static final long serialVersionUID = 1L;
}
