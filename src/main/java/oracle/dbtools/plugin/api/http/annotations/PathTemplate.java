package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * A path that a servlet serves. Segments of the form {@code :name} match one segment, and a last
 * segment of the form {@code :name*} matches the rest of the path.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    String value();

    String name() default "";

    /** The HTTP methods served; empty means all. */
    String[] methods() default {};

    BrowserSecurityPolicy browserSecurity() default BrowserSecurityPolicy.DEFAULT;

    PaginationStrategy pagination() default PaginationStrategy.DEFAULT;
}
