package oracle.dbtools.common.tash;

import com.samskivert.mustache.Mustache;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compiles template text into {@link TashTemplate}s. The engine is JMustache (Mustache syntax).
 *
 * <h2>Syntax</h2>
 * <ul>
 * <li>{@code {{name}}}: the value of {@code name} in the model. A missing or {@code null} value
 * renders as nothing. In a template whose name ends in {@code .html} the value is HTML-escaped;
 * in every other template (SQL scripts, the name {@code null}) it is inserted as it is.</li>
 * <li>{@code {{{name}}}} or {@code {{&name}}}: the value, never escaped.</li>
 * <li>{@code {{#name}}...{{/name}}}: a section. Skipped when the value is missing, {@code null},
 * {@code false}, an empty string or an empty list; rendered once per element of a list or array
 * (the element becomes the model inside, {@code {{.}}} is the element itself, names that the element
 * lacks are looked up in the enclosing models); rendered once with a map or bean value as the
 * model; rendered once otherwise. Note that the string {@code "false"} is not empty, so it renders
 * the section.</li>
 * <li>{@code {{^name}}...{{/name}}}: an inverted section, rendered only when the section above
 * would be skipped.</li>
 * <li>{@code {{! comment}}}: nothing.</li>
 * </ul>
 * The model is a {@link java.util.Map} (e.g. an {@link oracle.dbtools.common.util.AssociativeArray})
 * or any object: {@code name} is then found as a method {@code name()}, {@code getName()} or
 * {@code isName()}, or as a field. Example of a SQL template rendered with a map that holds
 * {@code user} and a list {@code grants} of maps holding {@code privilege_or_role}:
 *
 * <pre>
 * {{#grants}}
 * GRANT {{privilege_or_role}} TO {{user}};
 * {{/grants}}
 * </pre>
 */
@Provides
public class TashTemplates {

    /**
     * @param source the template text
     * @param name   the template's name, or {@code null}; a name ending in {@code .html} makes
     *               {@code {{name}}} values HTML-escaped
     * @return the compiled template
     */
    public TashTemplate template(String source, String name) {
        boolean html = name != null && name.endsWith(".html");
        return new TashTemplate(name, COMPILER.escapeHTML(html).compile(source));
    }

    private static final Mustache.Compiler COMPILER = Mustache.compiler().defaultValue("").emptyStringIsFalse(true);
}
