/*
 * Wraps the NIO existence test so that a null path reports false without calling it.
 */
package oracle.dbtools.common.util;

import java.nio.file.Path;

/**
 * File tests that accept null.
 */
public final class Files {

    private Files() {
    }

    public static boolean exists(Path path) {
        return path != null && java.nio.file.Files.exists(path);
    }
}
