package oracle.dbtools.common.tash;

import com.samskivert.mustache.Template;

/**
 * A compiled template; see {@link TashTemplates} for its syntax.
 */
public final class TashTemplate {

    TashTemplate(String name, Template template) {
        this.name = name;
        this.template = template;
    }

    /**
     * @param model the named values: a {@link java.util.Map} or an object whose methods or fields
     *              give them
     * @return the rendered text
     */
    public String render(Object model) {
        return template.execute(model);
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }

    private final String name;
    private final Template template;
}
