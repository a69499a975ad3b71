package oracle.dbtools.http.etags;

/**
 * The provider of entity tags.
 */
public class EntityTagsProvider {
}
