package oracle.dbtools.dbapi.datapump;

/**
 * An import moves the objects of the source schema into the target schema.
 */
public class RemapSchema {

    public String source;
    public String target;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
