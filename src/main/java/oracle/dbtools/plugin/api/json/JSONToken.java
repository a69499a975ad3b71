package oracle.dbtools.plugin.api.json;

/**
 * One token of a JSON document: a structural mark, a property name or a value. Only the accessor
 * that matches the {@link #type()} has a meaning.
 */
public interface JSONToken {

    /**
     * The kinds of JSON token.
     */
    enum Type {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, PROPERTY_NAME, NULL_VALUE, BOOLEAN_VALUE,
        NUMERIC_VALUE, STRING_VALUE
    }

    Type type();

    /**
     * @return the name of a {@link Type#PROPERTY_NAME} token
     */
    String propertyName();

    /**
     * @return the value of a {@link Type#BOOLEAN_VALUE} token
     */
    Boolean booleanValue();

    /**
     * @return the value of a {@link Type#NUMERIC_VALUE} token
     */
    Number numberValue();

    /**
     * @return the value of a {@link Type#STRING_VALUE} token
     */
    CharSequence stringValue();
}
