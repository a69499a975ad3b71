package oracle.dbtools.parser;

/**
 * Stand-in for a parse result of the SQL command-line library's parser.
 */
public interface Parsed {

    /** The root of the parse tree; its text names the kind of statement. */
    Object getRoot();
}
