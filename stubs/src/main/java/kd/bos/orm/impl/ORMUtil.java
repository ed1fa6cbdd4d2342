// Stand-in for the host platform's ORM utility (kd.bos.orm.impl.ORMUtil): reads the like-shape hint of a QFilter.
package kd.bos.orm.impl;

import kd.bos.orm.query.QFilterHint;

public class ORMUtil {

    public static boolean isContains(QFilterHint hint) {
        return hint != null && hint.is("contains");
    }

    public static boolean isNotContains(QFilterHint hint) {
        return hint != null && hint.is("notcontains");
    }

    public static boolean isStartWith(QFilterHint hint) {
        return hint != null && hint.is("startwith");
    }

    public static boolean isEndWith(QFilterHint hint) {
        return hint != null && hint.is("endwith");
    }
}
