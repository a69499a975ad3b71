/*
 * Writes JSON text directly to an Appendable, keeping a stack of NodeState entries with one entry
 * per open array or object. Before a value, a property name or a nested container is written, the
 * code checks the top entry's hasPrevious flag to decide whether a comma goes first. Writing an
 * element or closing a container sets that flag on the container that now holds it.
 * append(JSONToken) sends each token to the matching method, so a token stream can be written out
 * again. graftChildren lets a caller merge a nested object's members into the enclosing object by
 * skipping a start and end pair.
 */
package oracle.dbtools.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/** Generates JSON text on an Appendable */
class JSONWriterImpl implements JSONWriter {
    
    /**
     * The writer does not own any open containers on the stream; calling close or flush leaves
     * unclosed brackets unwritten.
     */
    public JSONWriterImpl(final Appendable stream) {
        this.stream = stream;
    }
    
    @Override
    public JSONWriter append(JSONToken token) throws JSONIOException {
        switch (token.type()) {
        case END_ARRAY:
            return endArray();
        case END_OBJECT:
            return endObject();
        case PROPERTY_NAME:
            return propertyName(token.propertyName());
        case NULL_VALUE:
            return nullValue();
        case BOOLEAN_VALUE:
            return value(token.booleanValue());
        case NUMERIC_VALUE:
            return value(token.numberValue());
        case STRING_VALUE:
            return value(token.stringValue());
        case START_ARRAY:
            return startArray();
        case START_OBJECT:
            return startObject();
        }
        // A token type that no case handles ends up here instead of being silently dropped.
        throw new IllegalStateException();
    }

    /**
     * Writes the floats in an array.
     * 
     * @param value
     *            Array of floats to write.
     * @return this writer.
     * @throws oracle.dbtools.plugin.api.json.JSONIOException
     *             if writing fails.
     */
    public JSONWriter value(float[] value) throws JSONIOException {
        // A null array becomes the JSON literal null, and an empty array becomes [].
        if (value == null) {
            nullValue();
        } else {
            startArray();
            // Each element goes through the single-value path, so commas between elements come
            // from the hasPrevious logic and are not written here.
            for (float d : value) {
                value(d);
            }
            endArray();
        }
        return this;
    }

    public JSONWriter value(double[] value) throws JSONIOException {
        if (value == null) {
            nullValue();
        } else {
            startArray();
            for (double d : value) {
                value(d);
            }
            endArray();
        }
        return this;
    }

    public JSONWriter value(byte[] value) throws JSONIOException {
        if (value == null) {
            nullValue();
        } else {
            startArray();
            for (byte d : value) {
                value(d);
            }
            endArray();
        }
        return this;
    }

    public JSONWriter value(int[] value) throws JSONIOException {
        if (value == null) {
            nullValue();
        } else {
            startArray();
            for (int d : value) {
                value(d);
            }
            endArray();
        }
        return this;
    }

    public void close() throws IOException {
        // Only a Closeable stream is closed; for other Appendables, such as a StringBuilder,
        // closing does nothing.
        if (stream instanceof Closeable)
            ((Closeable) stream).close();
    }

    @Override
    public JSONWriter endArray() {
        // On an empty stack this is a no-op, so an extra end call writes nothing and does not
        // fail.
        if (!state.isEmpty()) {
            final NodeState openNode = state.peek();
            // The top entry's type is not otherwise checked, so the caller must keep start and end
            // calls paired.
            if ( (openNode.type == NodeState.Type.ARRAY) && (openNode.skipChildNodePop) ) {
                openNode.skipChildNodePop = false;
                openNode.skipChildNodePush = true;
            } else {
                state.pop();
                _closeArray();
                // The parent container now has a finished child, so the next sibling will be
                // preceded by a comma.
                hasPrevious(true);
            }
        }
        return this;
    }

    @Override
    public JSONWriter endObject() throws JSONIOException {
        if (!state.isEmpty()) {
            final NodeState openNode = state.peek();
            // A grafted child object only flips the flags back so the next child object is also
            // grafted; no brace is written and the stack is not popped.
            if ( (openNode.type == NodeState.Type.OBJECT) && (openNode.skipChildNodePop) ) {
                openNode.skipChildNodePop = false;
                openNode.skipChildNodePush = true;
            } else {
                state.pop();
                _closeBrace();
                hasPrevious(true);
            }
        }
        return this;
    }

    public void flush() {
        if (stream instanceof Flushable)
            try {
                ((Flushable) stream).flush();
            } catch (IOException e) {
                throw JSONIOExceptionImpl.wrap(e);
            }
    }

    @Override
    public JSONWriter nullValue() throws JSONIOException {
        _nullValue();
        return this;
    }

    public JSONWriter property(String name, CharSequence value)
            throws JSONIOException {
        propertyName(name);
        value(value);
        return this;
    }

    @Override
    public JSONWriter propertyName(String name) throws JSONIOException {
        // If the object already has a member, this writes the comma and clears hasPrevious.
        // hasPrevious stays false, so the following value writes no comma between the name and the
        // value.
        checkForPrevious(false);
        _quote();
        _escape(name);
        // The closing quote and the colon are written together, for example name a gives "a":
        // before the value.
        _colon();
        return this;
    }

    @Override
    public JSONWriter startArray() {
        if (!state.isEmpty()) {
            final NodeState openNode = state.peek();
            if ( (openNode.type == NodeState.Type.ARRAY) && (openNode.skipChildNodePush) ) {
                openNode.skipChildNodePush = false;
                openNode.skipChildNodePop = true;
                return this;
            } else {
                // The parent's hasPrevious is not cleared here; it is set again to true when this
                // container closes.
                if (openNode.hasPrevious) {
                    _comma();
                }
            }
        }
        _openArray();
        state.push(new NodeState(NodeState.Type.ARRAY));
        return this;
    }

    @Override
    public JSONWriter startObject() throws JSONIOException {
        if (!state.isEmpty()) {
            final NodeState openNode = state.peek();
            // While grafting is armed, a child startObject writes no { and pushes nothing. Its
            // properties then go straight into the open parent and use the parent's comma state.
            // For example, {"a":1} grafted into {"x":0} gives {"x":0,"a":1}.
            if ( (openNode.type == NodeState.Type.OBJECT) && (openNode.skipChildNodePush) ) {
                openNode.skipChildNodePush = false;
                openNode.skipChildNodePop = true;
                return this;
            } else {
                if (openNode.hasPrevious) {
                    _comma();
                }
            }
        }
        _openBrace();
        state.push(new NodeState(NodeState.Type.OBJECT));
        return this;
    }

    /**
     * This only affects an open OBJECT. It is ignored at top level or inside an array, and setting
     * it to false disarms grafting.
     */
    public JSONWriter graftChildren(boolean setting) {
        if (!state.isEmpty()) {
            final NodeState openNode = state.peek();
            if (openNode.type == NodeState.Type.OBJECT) {
                openNode.skipChildNodePush = setting;
                openNode.skipChildNodePop = false;
            }
        }
        return this;
    }

    @Override
    public JSONWriter value(Boolean value) throws JSONIOException {
        if (value == null)
            _nullValue();
        else {
            _value(string(value));
        }
        return this;
    }

    @Override
    public JSONWriter value(CharSequence value) throws JSONIOException {
        if (value == null)
            _nullValue();
        else {
            CharSequence encoded = JSONEncoder.encode(value);
            // The capacity allows two extra characters for the surrounding quotes.
            StringBuilder quoted = new StringBuilder( encoded.length() + 2 );
            quoted.append(QUOTE);
            quoted.append(encoded);
            quoted.append(QUOTE);
            _value(quoted);
        }
        return this;
    }

    @Override
    public JSONWriter value(Number value) throws JSONIOException {
        if (value == null)
            _nullValue();
        else {
            _value(string(value));
        }
        return this;
    }

    @Override
    public JSONWriter value(Readable value) throws JSONIOException {
        if (value == null)
            _nullValue();
        else {
            // The reader is encoded in full into memory before anything is written, so the whole
            // string is built in one buffer.
            CharSequence encoded = JSONEncoder.encode(value);
            StringBuilder quoted = new StringBuilder( encoded.length() + 2 );
            quoted.append(QUOTE);
            quoted.append(encoded);
            quoted.append(QUOTE);
            _value(quoted);
        }
        return this;
    }

    private void _closeArray() {
        print("]");
    }

    private void _closeBrace() {
        print("}");
    }

    private void _colon() {
        print("\":");
    }
    
    private void _comma() {
        print(",");
    }

    private void _escape(final CharSequence value) {
        print(JSONEncoder.encode(value));
    }

    private void _null() {
        print("null");
    }

    private void _nullValue() {
        checkForPrevious(true);
        _null();
        hasPrevious(true);
    }

    private void _openArray() {
        print("[");
    }

    private void _openBrace() {
        print("{");
    }

    private void _quote() {
        print(QUOTE);
    }

    private void _value(CharSequence value) {
        // checkForPrevious runs first so the separator always comes before the value text.
        checkForPrevious(true);
        if (value == null)
            _null();
        else
            try {
                stream.append(value);
            } catch (IOException e) {
                // A write failure here surfaces as a JSONIOException with the IOException as its
                // cause.
                throw JSONIOExceptionImpl.wrap(e);
            }
        // Outside any container this has no effect, so top-level values are never separated by
        // commas.
        hasPrevious(true);
    }

    private void checkForPrevious(boolean withinArray) {
        boolean doComma = false;
        if (!this.state.isEmpty()) {
            NodeState state = this.state.peek();
            // The comma is based only on the innermost open container, since each nested level
            // keeps its own flag.
            if (state.hasPrevious)
                doComma = true;
        }
        if (doComma) {
            _comma();
            // The flag is cleared so that a property name followed by its value yields only one
            // comma, written before the name.
            hasPrevious(false);
        }
    }

    private void hasPrevious(boolean value) {
        if (!state.isEmpty())
            state.peek().hasPrevious = value;
    }
    
    /**
     * Each piece of output goes straight to the stream with no buffering, and an IOException
     * becomes an unchecked JSON exception.
     */
    private void print(final CharSequence s) {
        try {
            stream.append(s);
        } catch (IOException e) {
            throw JSONIOExceptionImpl.wrap(e);
        }
    }

    private final String string(boolean value) {
        return value ? TRUE : FALSE;
    }

    private static String string(final Number value) {
        boolean quote = false;
        String text = PrimitiveTypes.string(value);
        if (value != null) {
            final double d = value.doubleValue();
            // JSON has no literal for NaN or infinity, so these values are written as quoted
            // strings. For example, Double.NaN is wrapped in quote characters and written as a
            // string.
            if (Double.isNaN(d) || Double.isInfinite(d))
                quote = true;
        }
        if (quote)
            text = QUOTE + text + QUOTE;
        return text;
    }

    private static final class NodeState {
        NodeState( final Type type ) {
            this.type = type;
        }

        /**
         * This is true once the container holds at least one element, so the next element needs a
         * leading comma.
         */
        boolean hasPrevious = false;
        /**
         * When this is set, the next matching child start is absorbed into this node instead of
         * opening a new level.
         */
        boolean skipChildNodePush = false;  // grafting support
        /**
         * When this is set, the next matching end belongs to an absorbed child and is skipped; the
         * flag then arms skipChildNodePush again.
         */
        boolean skipChildNodePop = false;   // grafting support

        final Type type;

        static enum Type {
            ARRAY, OBJECT
        }
    }

    /**
     * The top of this stack is the innermost open container; an empty stack means output is at the
     * top level.
     */
    private final Deque<NodeState> state = new ArrayDeque<NodeState>();
    private final Appendable stream;

    private static final String FALSE = "false";
    private static final String QUOTE = "\"";
    private static final String TRUE = "true";
}
