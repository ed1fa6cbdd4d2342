// Stand-in for the host platform's thread-local factory (kd.bos.util.ThreadLocals).
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create(Supplier<T> supplier) {
        return ThreadLocal.withInitial(supplier);
    }
}
