package oracle.dbtools.json.marshal;

/**
 * The source of the scope that a handler made by {@link JSONUnmarshalEventHandler.Builder} works in;
 * the builder takes it before it builds the handler.
 */
public interface JSONUnmarshalScopeProvider {
}
