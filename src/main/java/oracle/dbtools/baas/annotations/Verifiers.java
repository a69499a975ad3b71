package oracle.dbtools.baas.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.baas.BAAS;

/**
 * Names the checks a {@link oracle.dbtools.baas.BAASOperationServlet} applies, in order, before it
 * serves a request of a project.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Verifiers {
    Class<? extends BAAS.Verifier>[] value();
}
