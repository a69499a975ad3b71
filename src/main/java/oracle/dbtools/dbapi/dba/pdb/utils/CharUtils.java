package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * Conversions of the character arrays in which request properties, such as passwords, are held.
 */
public final class CharUtils {

    private CharUtils() {
    }

    /**
     * @return the characters as a String, or null when the array is null
     */
    public static String charArrayToString(char[] chars) {
        return chars == null ? null : new String(chars);
    }
}
