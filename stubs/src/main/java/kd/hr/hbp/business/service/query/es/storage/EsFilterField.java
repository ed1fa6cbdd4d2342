// Stand-in for the HR base layer's search filter condition (kd.hr.hbp.business.service.query.es.storage.EsFilterField):
// a field, a compare type and values, optionally under a nested path, with further conditions chained by and/or.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EsFilterField {

    private final String path;

    private final String name;

    private final String cp;

    private final Object[] keywords;

    /** Conditions chained to this one, combined left to right. */
    private final List<Nest> nests = new ArrayList<>(4);

    public EsFilterField(String path, String name, String cp, Object[] keywords) {
        this.path = path;
        this.name = name;
        this.cp = cp;
        this.keywords = keywords == null ? new Object[0] : keywords;
    }

    public EsFilterField(String name, String cp, Object[] keywords) {
        this(null, name, cp, keywords);
    }

    public EsFilterField(String path, String name, String cp) {
        this(path, name, cp, null);
    }

    public void and(EsFilterField filter) {
        nests.add(new Nest(true, filter));
    }

    public void or(EsFilterField filter) {
        nests.add(new Nest(false, filter));
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getCp() {
        return cp;
    }

    public Object[] getKeywords() {
        return keywords;
    }

    List<Nest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        if (path != null) {
            sb.append(path).append(':');
        }
        sb.append(name).append(' ').append(cp).append(' ').append(Arrays.toString(keywords));
        for (Nest nest : nests) {
            sb.append(nest.and ? " and " : " or ").append(nest.filter);
        }
        return sb.append(')').toString();
    }

    static final class Nest {

        final boolean and;

        final EsFilterField filter;

        private Nest(boolean and, EsFilterField filter) {
            this.and = and;
            this.filter = filter;
        }
    }
}
