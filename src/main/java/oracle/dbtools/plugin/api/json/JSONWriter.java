package oracle.dbtools.plugin.api.json;

/**
 * Writes JSON text one token at a time. The writer places the commas between the members of
 * objects and arrays itself; strings are quoted and escaped.
 */
public interface JSONWriter {

    /**
     * Writes the token as the call of its type would.
     */
    JSONWriter append(JSONToken token) throws JSONIOException;

    JSONWriter startObject() throws JSONIOException;

    JSONWriter endObject() throws JSONIOException;

    JSONWriter startArray();

    JSONWriter endArray();

    /**
     * Writes the name of the next member of the open object.
     */
    JSONWriter propertyName(String name) throws JSONIOException;

    JSONWriter nullValue() throws JSONIOException;

    /**
     * A null value is written as JSON null, as in each value method.
     */
    JSONWriter value(Boolean value) throws JSONIOException;

    JSONWriter value(CharSequence value) throws JSONIOException;

    JSONWriter value(Number value) throws JSONIOException;

    /**
     * Writes all the text the source gives as one string.
     */
    JSONWriter value(Readable value) throws JSONIOException;
}
