package oracle.dbtools.common.resources;

/**
 * Finds {@link Resource}s by their path.
 */
public interface Resources {

    /**
     * @param path the path of the resource, relative to this set of resources
     * @return the resource, or {@code null} when there is none at that path
     */
    Resource get(String path);
}
