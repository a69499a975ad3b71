package oracle.dbtools.dbapi.datapump;

/**
 * A SQL condition, such as {@code IN('HR')} or {@code LIKE 'EMP%'}, that selects the objects of a
 * Data Pump job by name, schema or tablespace.
 */
public class MetadataFilterExpression {

    public String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
