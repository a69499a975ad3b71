/*
 * Gathers the classes that a scope is built from, either from an explicit list or by discovering
 * modules. Discovery loads modules through ServiceLoader and then follows each module's required
 * modules. Insertion-ordered sets keep the discovery order and drop duplicates.
 */
package oracle.dbtools.common.di;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;

/**
 * The set of service types that an application scope is built from.
 */
public final class ServiceSet implements Iterable<Class<?>> {

    private ServiceSet(Set<Class<?>> types) {
        this.types = types;
    }

    /**
     * The types of every {@link DependencyInjectionModule} that the class loader lists, and of
     * the modules they require.
     */
    public static ServiceSet load(ClassLoader classLoader) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (DependencyInjectionModule module : modules(classLoader)) {
            // The module class itself is registered too, ahead of the types it lists.
            types.add(module.getClass());
            for (Class<?> type : module.types()) {
                types.add(type);
            }
        }
        return new ServiceSet(types);
    }

    public static ServiceSet types(Iterable<Class<?>> explicit) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> type : explicit) {
            types.add(type);
        }
        return new ServiceSet(types);
    }

    /**
     * Every module that the class loader lists, followed by the modules they require, each once.
     */
    public static Iterable<DependencyInjectionModule> modules(ClassLoader classLoader) {
        Set<Class<?>> seen = new LinkedHashSet<>();
        Set<DependencyInjectionModule> modules = new LinkedHashSet<>();
        Deque<DependencyInjectionModule> pending = new ArrayDeque<>();
        // Modules are queued in ServiceLoader order, and required modules go to the back, so the
        // walk is breadth-first.
        for (DependencyInjectionModule module : ServiceLoader.load(DependencyInjectionModule.class, classLoader)) {
            pending.add(module);
        }
        while (!pending.isEmpty()) {
            DependencyInjectionModule module = pending.removeFirst();
            // Duplicates are judged by class, so a later instance of a module class already seen
            // is skipped; this also stops cycles among module dependencies.
            if (!seen.add(module.getClass())) {
                continue;
            }
            modules.add(module);
            for (Class<? extends DependencyInjectionModule> required : module.dependencies()) {
                if (!seen.contains(required)) {
                    // A required module that ServiceLoader did not supply is created through its
                    // no-argument constructor. A module already pending but not yet seen can be
                    // queued twice, and the seen check drops the copy.
                    pending.add(Services.newInstance(required));
                }
            }
        }
        return modules;
    }

    @Override
    public Iterator<Class<?>> iterator() {
        return types.iterator();
    }

    private final Set<Class<?>> types;
}
