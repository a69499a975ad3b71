package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A callback from a JSONUnmarshal to which tokens are pushed.
 */
public interface JSONUnmarshalEventHandler {
    /**
     * A type representing the consumers acceptance of the event.
     */
    public static enum Acceptance {
        /** Indicates that the event was rejected (no further events are processed) */
        REJECTED,
        /** Indicates that the event was accepted (more events can come later) */
        ACCEPTED,
        /** Indicates that a result has been produced */
        PRODUCED, 
        /** Indicates that the result has been produced and that no more events occur. */
        FINISHED,
    }

    /**
     * Accepts an event from the parser.
     * @param event the token pushed by the parser
     * @return the handler's acceptance of the event
     */
    Acceptance accept(JSONToken event);

    /**
     * Aborts parsing.  Some event handlers have state related to nested,
     * unfinished structures which should be unwound when parsing aborts.
     * By default this method is a no-op, but event handlers can override 
     * it when necessary.
     */
    default void abort() {};

    /**
     * Returns the result of the event handler.  The type is something that was
     *  built as the result of handling the event.
     * @return the result (when finished)
     */
    Object getResult();

    /**
     * Provides a publicly available means of constructing a (freshly initialized) {@link JSONUnmarshalEventHandler}
     */
    public static interface Builder {
        /**
         * Produces a freshly initialized handler, so no parse state is shared between handlers
         * from separate calls.
         */
        JSONUnmarshalEventHandler build();
        /**
         * Each setter returns a Builder, so settings can be chained before build is called.
         */
        Builder scopeProvider(final JSONUnmarshalScopeProvider scopeProvider);
        /**
         * This setting is applied through the builder, and like the scope provider it must be set
         * before build to reach the handler it returns.
         */
        Builder allowFragment(final boolean allowFragment);
    }
}
