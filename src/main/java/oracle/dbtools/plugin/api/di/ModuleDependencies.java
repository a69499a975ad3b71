/*
 * Holds the module classes a module requires, in the order given, as an unmodifiable list that
 * iteration walks in that order.
 */
package oracle.dbtools.plugin.api.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The modules that a module requires.
 */
public final class ModuleDependencies implements Iterable<Class<? extends DependencyInjectionModule>> {

    /**
     * unmodifiableList wraps the list without copying it. of() passes an Arrays.asList view over
     * its varargs array.
     */
    ModuleDependencies(List<Class<? extends DependencyInjectionModule>> modules) {
        this.modules = Collections.unmodifiableList(modules);
    }

    @SafeVarargs
    static ModuleDependencies of(Class<? extends DependencyInjectionModule>... modules) {
        return new ModuleDependencies(Arrays.asList(modules));
    }

    @Override
    public Iterator<Class<? extends DependencyInjectionModule>> iterator() {
        return modules.iterator();
    }

    /**
     * Shared empty instance, returned by the default dependencies() of DependencyInjectionModule.
     */
    static final ModuleDependencies NONE = new ModuleDependencies(Collections.emptyList());

    private final List<Class<? extends DependencyInjectionModule>> modules;
}
