// Stand-in for the host platform's string helper (kd.bos.dataentity.utils.StringUtils).
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Null, empty or only whitespace. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }
}
