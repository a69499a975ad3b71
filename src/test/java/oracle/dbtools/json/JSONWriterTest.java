package oracle.dbtools.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * J32: the program's JSON writer, as {@link JSONModule} registers it in the application scope.
 */
class JSONWriterTest {

    private static JSONWriter writer(Appendable out) {
        Services scope = Services.builder().add(new JSONModule().types()).build("Application Scope");
        return scope.acquire(JSONWriterFactory.class).create(out);
    }

    @Test
    void writesDocument() throws Exception {
        String text = "say \"hi\"\\ to\n\tall\u0001 \u00e9";
        StringBuilder out = new StringBuilder();
        JSONWriter w = writer(out);
        assertInstanceOf(JSONWriterImpl.class, w);
        w.startObject()
            .propertyName("na\"me").value(text)
            .propertyName("numbers").startArray().value(1).value(-2.5).value(new BigDecimal("12.50"))
                .value(Double.NaN).nullValue().endArray()
            .propertyName("empty").startArray().endArray()
            .propertyName("nested").startObject().propertyName("ok").value(true).propertyName("none")
                .value((CharSequence) null).endObject()
            .propertyName("rows").startArray().startObject().propertyName("a").value(1).endObject()
                .startObject().endObject().startArray().value(false).endArray().endArray()
            .propertyName("read").value(new StringReader("x\"y"))
            .endObject();

        assertEquals("{\"na\\\"me\":\"say \\\"hi\\\"\\\\ to\\n\\tall\\u0001 \u00e9\","
                + "\"numbers\":[1,-2.5,12.50,\"NaN\",null],\"empty\":[],"
                + "\"nested\":{\"ok\":true,\"none\":null},"
                + "\"rows\":[{\"a\":1},{},[false]],\"read\":\"x\\\"y\"}", out.toString());
        JsonNode parsed = new ObjectMapper().readTree(out.toString());
        assertEquals(text, parsed.get("na\"me").textValue());
        assertEquals(3, parsed.get("rows").size());
    }

    @Test
    void graftsChildObjectsIntoParent() {
        StringBuilder out = new StringBuilder();
        JSONWriterImpl w = (JSONWriterImpl) writer(out);
        w.startObject().propertyName("b").value(2);
        w.graftChildren(true);
        w.startObject().propertyName("a").value(1).endObject();
        w.startObject().propertyName("c").value(3).endObject();
        w.endObject();
        assertEquals("{\"b\":2,\"a\":1,\"c\":3}", out.toString());
    }

    @Test
    void streamFailureIsJSONIOException() {
        Appendable failing = new Appendable() {
            @Override
            public Appendable append(CharSequence csq) throws IOException {
                throw new IOException("disk full");
            }

            @Override
            public Appendable append(CharSequence csq, int start, int end) throws IOException {
                throw new IOException("disk full");
            }

            @Override
            public Appendable append(char c) throws IOException {
                throw new IOException("disk full");
            }
        };
        JSONIOException e = assertThrows(JSONIOException.class, () -> writer(failing).startObject());
        assertInstanceOf(IOException.class, e.getCause());
    }
}
