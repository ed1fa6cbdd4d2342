// Stand-in for the host platform's ORM filter hint (what QFilter.getQFilterHint() returns): tells ORMUtil how a
// filter value is matched beyond its literal text.
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * An opaque hint naming how the value is matched: "contains" (as %v%) or "none" (the value as it is, wildcards
 * included). ORMUtil also knows "notcontains", "startwith" and "endwith"; no filter here needs them, because like and
 * not like filters carry their % wildcards in the value itself.
 */
public final class QFilterHint implements Serializable {

    private static final long serialVersionUID = 1L;

    static final QFilterHint NONE = new QFilterHint("none");

    static final QFilterHint CONTAINS = new QFilterHint("contains");

    private final String kind;

    private QFilterHint(String kind) {
        this.kind = kind;
    }

    public boolean is(String kind) {
        return this.kind.equals(kind);
    }

    @Override
    public String toString() {
        return kind;
    }
}
