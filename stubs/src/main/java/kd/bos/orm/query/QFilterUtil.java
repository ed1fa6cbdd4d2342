// Stand-in for the host platform's ORM filter utility (kd.bos.orm.query.QFilterUtil).
package kd.bos.orm.query;

public class QFilterUtil {

    /**
     * True for the number classes (wrappers, BigDecimal/BigInteger, ...) and the numeric primitives.
     */
    public static boolean isNumber(Class<?> cls) {
        if (cls == null) {
            return false;
        }
        if (cls.isPrimitive()) {
            return cls != boolean.class && cls != char.class && cls != void.class;
        }
        return Number.class.isAssignableFrom(cls);
    }
}
