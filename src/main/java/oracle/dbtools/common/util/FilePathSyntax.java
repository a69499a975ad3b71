package oracle.dbtools.common.util;

/**
 * Checks the syntax of a file system path given by a client before it is handed to the database.
 * A path is valid when it is not empty, holds no control character and none of the characters
 * {@code < > | * ?}, and, unless dot segments are allowed, has no {@code .} or {@code ..} segment
 * between its separators.
 */
public final class FilePathSyntax {

    private FilePathSyntax() {
    }

    /**
     * @param path              the path to check
     * @param allowDotSegments  whether {@code .} and {@code ..} segments may appear
     * @return true when the path is valid
     */
    public static boolean isValid(String path, boolean allowDotSegments) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (Character.isISOControl(ch) || INVALID_CHARS.indexOf(ch) >= 0) {
                return false;
            }
        }
        if (!allowDotSegments) {
            for (String segment : path.split("[/\\\\]", -1)) {
                if (".".equals(segment) || "..".equals(segment)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final String INVALID_CHARS = "<>|*?";
}
