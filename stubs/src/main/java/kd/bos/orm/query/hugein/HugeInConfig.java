// Stand-in for the host platform's "huge IN" settings (kd.bos.orm.query.hugein.HugeInConfig): the largest number of
// values one IN condition may carry, from System property orm.hugein.maxsize (default 100000).
package kd.bos.orm.query.hugein;

public class HugeInConfig {

    private static final String MAX_SIZE_KEY = "orm.hugein.maxsize";

    private static final int DEFAULT_MAX_SIZE = 100000;

    /**
     * Throws when an IN condition has more values than allowed.
     */
    public static void limitInSize(int size) {
        int max = Integer.getInteger(MAX_SIZE_KEY, DEFAULT_MAX_SIZE);
        if (size > max) {
            throw new IllegalArgumentException("IN condition has " + size + " values, more than the limit " + max
                    + " (" + MAX_SIZE_KEY + ")");
        }
    }
}
