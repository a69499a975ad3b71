/*
 * Resolves a type qualifier in three steps: first instances given explicitly in this scope or any
 * parent, then registered types that provide it, and finally, for an unnamed concrete @Provides
 * class, the class itself. providers maps the registered types once, sorted by Priority. Built
 * instances are cached in the built map of the scope that scopeFor picks. construct fills each
 * constructor parameter through argument, which recurses into acquire. Named settings given as
 * strings are converted to the parameter's type. close empties the cache in reverse build order. A
 * Builder collects explicit values and types, then freezes copies of them into a scope.
 */
package oracle.dbtools.common.di;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A scope of dependency injection. It holds instances given explicitly, and builds the registered
 * {@link Provides} types through their {@link Inject} constructors, keeping one instance of each.
 * A scope made by {@link #modify()} is narrower: it asks its parent for what it does not hold,
 * and builds in itself only the servlets and the types that depend on what it holds itself.
 */
public final class Services implements Instances, Closeable {

    private Services(String name, Services parent, Map<TypeQualifier<?>, List<Object>> explicit, Set<Class<?>> types) {
        this.name = name;
        this.parent = parent;
        this.explicit = explicit;
        this.types = types;
        // The provider map is computed once here, so types added to a Builder afterwards never
        // reach a scope already built.
        this.providers = providers(types);
    }

    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * A builder for a narrower scope, whose parent is this one.
     */
    public Builder modify() {
        return new Builder(this);
    }

    public String name() {
        return name;
    }

    public <T> T acquire(Class<T> type) {
        return acquire(TypeQualifier.provides(type));
    }

    /**
     * @throws DependencyNotAvailableException when no instance can be provided
     */
    public <T> T acquire(TypeQualifier<T> type) {
        List<Object> given = given(type);
        if (!given.isEmpty()) {
            // The first value wins, taken from the nearest scope that has any. A setting given as
            // a string is converted, e.g. an Integer qualifier named "x" given "30" resolves
            // through the String named "x" and returns Integer 30.
            return type.type().cast(convert(given.get(0), type.type()));
        }
        List<Class<?>> classes = providersOf(type);
        if (classes.isEmpty()) {
            throw new DependencyNotAvailableException(type);
        }
        // Only the highest-priority provider is built; the others can be reached only through
        // acquireAll.
        return type.type().cast(instance(classes.get(0)));
    }

    /**
     * Every instance of the type qualifier: those given explicitly, then those built from its
     * providers in {@link Priority} order.
     *
     * @param withParents also the instances given to the parent scopes
     */
    public <T> Iterable<T> acquireAll(TypeQualifier<T> type, boolean withParents) {
        List<T> all = new ArrayList<>();
        // When withParents is false, the loop's update sets scope to null, so only this scope is
        // read.
        for (Services scope = this; scope != null; scope = withParents ? scope.parent : null) {
            for (Object value : scope.explicit.getOrDefault(type, Collections.emptyList())) {
                // Explicit values are cast as given here, without the string conversion that
                // acquire applies.
                all.add(type.type().cast(value));
            }
        }
        // Every provider is built even when explicit values exist, whereas acquire stops at the
        // first explicit value.
        for (Class<?> provider : providersOf(type)) {
            all.add(type.type().cast(instance(provider)));
        }
        return all;
    }

    public boolean canProvide(TypeQualifier<?> type) {
        return !given(type).isEmpty() || !providersOf(type).isEmpty();
    }

    /**
     * Every registered type.
     */
    public Iterable<Class<?>> types() {
        return Collections.unmodifiableSet(types);
    }

    @Override
    public <T> InstanceProvider<T> select(TypeQualifier<T> type) {
        return new InstanceProvider<T>() {

            @Override
            public Iterator<T> iterator() {
                return acquireAll(type, true).iterator();
            }

            @Override
            public boolean isAvailable() {
                return canProvide(type);
            }

            @Override
            public boolean hasMultiple() {
                // Adds the explicit values from the nearest scope that has any to the provider
                // count, so two given values or two providers both report multiple.
                return given(type).size() + providersOf(type).size() > 1;
            }

            @Override
            public T get() {
                return acquire(type);
            }
        };
    }

    @Override
    public Iterable<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries() {
        // Lists only this scope's own explicit instances, not the parent's and not providers.
        return entries(explicit);
    }

    /**
     * Closes the instances this scope built, in the reverse order of their building.
     */
    @Override
    public void close() {
        List<Object> closing;
        synchronized (this) {
            // The cache is copied and cleared under the lock, so the close calls run outside it
            // and a later acquire builds fresh instances.
            closing = new ArrayList<>(built.values());
            built.clear();
        }
        // built keeps insertion order, and a dependency built in this scope is put before its
        // dependent, so the reversed order closes dependents first.
        Collections.reverse(closing);
        for (Object instance : closing) {
            if (instance instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) instance).close();
                } catch (Exception e) {
                    // closing goes on with the other instances
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Services [" + name + "]";
    }

    private List<Object> given(TypeQualifier<?> type) {
        for (Services scope = this; scope != null; scope = scope.parent) {
            List<Object> values = scope.explicit.get(type);
            if (values != null && !values.isEmpty()) {
                return values;
            }
        }
        // A named qualifier of another type, e.g. Integer named "x", falls back to the String
        // given under "x"; acquire then converts that string.
        if (type.name() != null && type.type() != String.class) {
            // settings are given as strings and turned into the type asked for
            return given(TypeQualifier.named(String.class, type.name()));
        }
        return Collections.emptyList();
    }

    private List<Class<?>> providersOf(TypeQualifier<?> type) {
        List<Class<?>> found = providers.get(type);
        if (found != null) {
            return found;
        }
        Class<?> raw = type.type();
        // An unregistered class can still be provided if it is unnamed, concrete and marked
        // @Provides; it then yields a one-element list.
        if (type.name() == null && raw.isAnnotationPresent(Provides.class) && isConcrete(raw)) {
            return Collections.singletonList(raw);
        }
        return Collections.emptyList();
    }

    private Object instance(Class<?> type) {
        // Each lookup starts a fresh visited set, which bounds the dependency walk inside
        // scopeFor.
        return scopeFor(type, new HashSet<>()).build(type);
    }

    /**
     * Synchronized on the chosen scope, so each type is constructed at most once per scope.
     * construct runs under this lock, and nested builds in the same scope re-enter the monitor,
     * which Java permits.
     */
    private synchronized Object build(Class<?> type) {
        Object instance = built.get(type);
        if (instance == null) {
            instance = construct(type);
            built.put(type, instance);
        }
        return instance;
    }

    /**
     * The scope that builds and keeps the instance of a type: the root for {@link ApplicationScoped}
     * types, this scope for servlets and for types that depend on what this scope holds itself,
     * otherwise the parent's choice.
     */
    private Services scopeFor(Class<?> type, Set<Class<?>> visited) {
        // A root scope builds and keeps everything itself.
        if (parent == null) {
            return this;
        }
        if (type.isAnnotationPresent(ApplicationScoped.class)) {
            Services root = this;
            while (root.parent != null) {
                root = root.parent;
            }
            return root;
        }
        // Servlets stay in the child scope. Other types move up to the parent unless one of their
        // constructor parameters, directly or through its providers, is given explicitly in this
        // scope.
        if (Servlet.class.isAssignableFrom(type) || dependsOnThisScope(type, visited)) {
            return this;
        }
        return parent.scopeFor(type, visited);
    }

    private boolean dependsOnThisScope(Class<?> type, Set<Class<?>> visited) {
        // visited stops cycles and repeats. Interfaces and abstract types have no constructor to
        // inspect and count as independent, although their concrete providers are still checked by
        // the caller's loop.
        if (!visited.add(type) || !isConcrete(type)) {
            return false;
        }
        for (Parameter parameter : constructor(type).getParameters()) {
            TypeQualifier<?> qualifier = qualifier(parameter);
            // Only this scope's own explicit map counts; values given to a parent do not keep the
            // type in this scope.
            if (explicit.containsKey(qualifier)) {
                return true;
            }
            for (Class<?> provider : providersOf(qualifier)) {
                if (dependsOnThisScope(provider, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object construct(Class<?> type) {
        if (!isConcrete(type)) {
            throw new DependencyInjectionException("Cannot instantiate " + type.getName());
        }
        Constructor<?> constructor = constructor(type);
        Parameter[] parameters = constructor.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = argument(parameters[i]);
        }
        try {
            // setAccessible lets private and package-private constructors be used.
            constructor.setAccessible(true);
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A runtime exception from the constructor is rethrown unchanged, while checked causes
            // are wrapped in DependencyInjectionException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new DependencyInjectionException("Cannot build " + type.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new DependencyInjectionException("Cannot build " + type.getName(), e);
        }
    }

    private Object argument(Parameter parameter) {
        Class<?> type = parameter.getType();
        // A parameter of type Services or Instances receives the scope that is doing the building.
        if (type == Services.class || type == Instances.class) {
            return this;
        }
        TypeQualifier<?> qualifier = qualifier(parameter);
        if (type == Iterable.class) {
            // An Iterable parameter gets every instance, including the parents' explicit ones. It
            // is never rejected as unavailable; an empty result is passed instead.
            return acquireAll(qualifier, true);
        }
        boolean optional = parameter.isAnnotationPresent(Optional.class);
        if (!canProvide(qualifier)) {
            if (optional) {
                // A missing optional parameter gets false, 0 or 0L for primitives and null
                // otherwise, because null cannot be passed to a primitive parameter.
                return defaultValue(type);
            }
            throw new DependencyNotAvailableException(qualifier);
        }
        try {
            return acquire(qualifier);
        } catch (DependencyNotAvailableException e) {
            if (optional) {
                return defaultValue(type);
            }
            throw e;
        }
    }

    /**
     * Settings are given as strings or boxed values; they are turned into the parameter's type.
     */
    private static Object convert(Object value, Class<?> type) {
        // null, values already of the wanted type, and anything other than a string, boolean or
        // number pass through untouched.
        if (value == null || !(value instanceof String || value instanceof Boolean || value instanceof Number)
                || box(type).isInstance(value)) {
            return value;
        }
        // Example: " 42 " for an int parameter is trimmed and becomes Integer 42; text that is not
        // a number makes Integer.valueOf throw NumberFormatException.
        String text = value.toString().trim();
        Class<?> boxed = box(type);
        if (boxed == String.class) {
            return text;
        } else if (boxed == Boolean.class) {
            return Boolean.valueOf(text);
        } else if (boxed == Integer.class) {
            return Integer.valueOf(text);
        } else if (boxed == Long.class) {
            return Long.valueOf(text);
        } else if (boxed == TimeDuration.class) {
            return TimeDuration.parse(text);
        }
        // Any other target type gets the original value back unconverted.
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        }
        return type;
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        }
        return null;
    }

    private static TypeQualifier<?> qualifier(Parameter parameter) {
        Class<?> type = parameter.getType();
        if (type == Iterable.class) {
            Type generic = parameter.getParameterizedType();
            if (generic instanceof ParameterizedType) {
                // For Iterable<X> the qualifier is X, and for Iterable<X<Y>> it is the raw X. A
                // wildcard or a raw Iterable leaves the qualifier as Iterable itself.
                Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (element instanceof ParameterizedType) {
                    element = ((ParameterizedType) element).getRawType();
                }
                if (element instanceof Class) {
                    type = (Class<?>) element;
                }
            }
        }
        Named named = parameter.getAnnotation(Named.class);
        // Boxing gives an int parameter and an Integer value the same qualifier.
        type = box(type);
        return named == null ? TypeQualifier.provides(type) : TypeQualifier.named(type, named.value());
    }

    private static Constructor<?> constructor(Class<?> type) {
        Constructor<?> noArguments = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            // The first @Inject constructor found is used; if there is none, the no-argument
            // constructor is the fallback.
            if (constructor.isAnnotationPresent(Inject.class)) {
                return constructor;
            }
            if (constructor.getParameterCount() == 0) {
                noArguments = constructor;
            }
        }
        if (noArguments == null) {
            throw new DependencyInjectionException("No @Inject constructor on " + type.getName());
        }
        return noArguments;
    }

    /**
     * ServiceSet uses this for modules, which are created outside any scope and must have a
     * no-argument constructor.
     */
    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DependencyInjectionException("Cannot build " + type.getName(), e);
        }
    }

    private static boolean isConcrete(Class<?> type) {
        // Enums and annotations are excluded, along with interfaces and abstract classes.
        return !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && !type.isAnnotation() && !type.isEnum();
    }

    /**
     * Maps each type qualifier to the registered types that provide it, in priority order.
     */
    private static Map<TypeQualifier<?>, List<Class<?>>> providers(Set<Class<?>> types) {
        Map<TypeQualifier<?>, List<Class<?>>> providers = new LinkedHashMap<>();
        for (Class<?> type : types) {
            if (!isConcrete(type)) {
                continue;
            }
            Named named = type.getAnnotation(Named.class);
            for (Class<?> provided : provided(type)) {
                // A @Named class registers only under named qualifiers, so an unnamed lookup does
                // not find it through this map.
                TypeQualifier<?> qualifier = named == null
                        ? TypeQualifier.provides(provided)
                        : TypeQualifier.named(provided, named.value());
                providers.computeIfAbsent(qualifier, q -> new ArrayList<>()).add(type);
            }
        }
        for (List<Class<?>> list : providers.values()) {
            // Providers are sorted by ring ascending, then by value descending. For example, two
            // providers in the same ring with values 10 and 5 put the 10 first, and that is the
            // one acquire builds.
            list.sort(PRIORITY);
        }
        return providers;
    }

    private static Set<Class<?>> provided(Class<?> type) {
        Set<Class<?>> provided = new LinkedHashSet<>();
        provided.add(type);
        Provides provides = type.getAnnotation(Provides.class);
        // An explicit @Provides list replaces the walk, so the class is registered only as itself
        // and the listed types.
        if (provides != null && provides.value().length > 0) {
            Collections.addAll(provided, provides.value());
            return provided;
        }
        Deque<Class<?>> pending = new ArrayDeque<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            Class<?> next = pending.removeFirst();
            // Without such a list, every superclass except Object and every interface, direct or
            // inherited, is registered. Shared interfaces can enter the deque more than once, but
            // the set keeps each only once.
            if (next.getSuperclass() != null && next.getSuperclass() != Object.class) {
                pending.add(next.getSuperclass());
            }
            Collections.addAll(pending, next.getInterfaces());
            provided.add(next);
        }
        return provided;
    }

    private static final Comparator<Class<?>> PRIORITY = Comparator
            .comparingInt((Class<?> type) -> priority(type).ring())
            .thenComparing(type -> -(long) priority(type).value());

    private static Priority priority(Class<?> type) {
        Priority priority = type.getAnnotation(Priority.class);
        return priority == null ? DEFAULT_PRIORITY : priority;
    }

    @Priority
    private static final class DefaultPriority {
    }

    /**
     * Reading the annotation from an empty holder class gives the Priority element defaults, which
     * apply to classes without the annotation.
     */
    private static final Priority DEFAULT_PRIORITY = DefaultPriority.class.getAnnotation(Priority.class);

    private static <T> InstanceProvider<T> explicitProvider(List<Object> values) {
        return new InstanceProvider<T>() {

            @SuppressWarnings("unchecked")
            @Override
            public Iterator<T> iterator() {
                return (Iterator<T>) values.iterator();
            }

            @Override
            public boolean isAvailable() {
                return !values.isEmpty();
            }

            @Override
            public boolean hasMultiple() {
                return values.size() > 1;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get() {
                if (values.isEmpty()) {
                    throw new DependencyInjectionException("No instance");
                }
                return (T) values.get(0);
            }
        };
    }

    private static Iterable<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries(Map<TypeQualifier<?>, List<Object>> explicit) {
        List<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries = new ArrayList<>();
        for (TypeQualifier<?> type : explicit.keySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(type, explicitProvider(explicit.get(type))));
        }
        return entries;
    }

    private final String name;
    private final Services parent;
    private final Map<TypeQualifier<?>, List<Object>> explicit;
    private final Set<Class<?>> types;
    private final Map<TypeQualifier<?>, List<Class<?>>> providers;
    private final Map<Class<?>, Object> built = new LinkedHashMap<>();

    /**
     * Collects the explicit instances and the types of a scope.
     */
    public static final class Builder implements Instances {

        private Builder(Services parent) {
            this.parent = parent;
            if (parent != null) {
                // A child builder starts with all of the parent's types, so the child's provider
                // map covers them too. Explicit values are not copied; they are reached through
                // the parent chain.
                types.addAll(parent.types);
            }
        }

        public Builder services(Iterable<Class<?>> found) {
            for (Class<?> type : found) {
                types.add(type);
            }
            return this;
        }

        public Builder add(TypeReflections found) {
            return services(found);
        }

        public Builder add(Class<?> type) {
            types.add(type);
            return this;
        }

        /**
         * Replaces any instance given before for the type.
         */
        public <T> Builder set(Class<T> type, T instance) {
            return set(TypeQualifier.provides(type), instance);
        }

        public <T> Builder set(TypeQualifier<T> type, Object instance) {
            List<Object> values = new ArrayList<>();
            values.add(instance);
            explicit.put(type, values);
            return this;
        }

        /**
         * Adds an instance beside those given before for the type.
         */
        public <T> Builder add(Class<T> type, T instance) {
            return add(TypeQualifier.provides(type), instance);
        }

        public <T> Builder add(TypeQualifier<T> type, Object instance) {
            explicit.computeIfAbsent(type, t -> new ArrayList<>()).add(instance);
            return this;
        }

        /**
         * The instances given so far, here or to the parent scope.
         */
        @Override
        public <T> InstanceProvider<T> select(TypeQualifier<T> type) {
            List<Object> values = explicit.get(type);
            // Falls back to the parent only when this builder has no value, and the parent's
            // lookup includes the named-string fallback.
            if ((values == null || values.isEmpty()) && parent != null) {
                values = parent.given(type);
            }
            return explicitProvider(values == null ? Collections.emptyList() : values);
        }

        @Override
        public Iterable<Map.Entry<TypeQualifier<?>, InstanceProvider<?>>> entries() {
            return Services.entries(explicit);
        }

        /**
         * The registered types so far.
         */
        public Iterable<Class<?>> types() {
            return Collections.unmodifiableSet(types);
        }

        public Services build(String name) {
            // The map and the type set are copied, so later set calls or new types on this builder
            // do not reach a scope already built.
            return new Services(name, parent, new LinkedHashMap<>(explicit), new LinkedHashSet<>(types));
        }

        public Services build() {
            // The default name is "Services" for a root, and otherwise the parent's name plus "
            // Child", e.g. "Services Child" under the root.
            return build(parent == null ? "Services" : parent.name() + " Child");
        }

        private final Services parent;
        private final Map<TypeQualifier<?>, List<Object>> explicit = new LinkedHashMap<>();
        private final Set<Class<?>> types = new LinkedHashSet<>();
    }
}
