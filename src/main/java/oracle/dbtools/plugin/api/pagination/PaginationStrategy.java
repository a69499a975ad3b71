package oracle.dbtools.plugin.api.pagination;

/**
 * Whether the responses of a path template are paginated.
 */
public enum PaginationStrategy {
    DEFAULT,
    NOT_PAGINATED
}
