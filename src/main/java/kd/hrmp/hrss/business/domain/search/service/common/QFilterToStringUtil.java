/*
 * Renders QFilter trees, arrays and maps of them, and plain collections as readable text for
 * logging, writing parameter values inline instead of as placeholders. qFilterToString prints a
 * filter's property, compare operator and value, then passes its nested filters to resolveNests,
 * which adds brackets to show how AND and OR groups bind. Values go through parametertoString,
 * which removes duplicates via getWithoutDuplicateInValues and stops after maxPrintSize items. A
 * rendering exception is logged, and the object's own toString is returned instead.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.DateUtil;

import org.apache.commons.collections4.CollectionUtils;

public class QFilterToStringUtil {

    /**
     * 把qfilter数组，转换成可读的str
     */
    public static String qFilterOut(QFilter[] rightQueryFilter) {
        StringBuilder outSb = new StringBuilder();
        // Each filter is followed by a comma, the last one too: two filters give "f1,f2,".
        for (QFilter qFilter : rightQueryFilter) {
            outSb.append(QFilterToStringUtil.qFilterToString(qFilter));
            outSb.append(",");
        }
        return outSb.toString();
    }

    private static final Log LOGGER = LogFactory.getLog(QFilterToStringUtil.class);


    /** 打印集合时，打印的最大长度 */
    private static int maxPrintSize = 50;

    public static <V> String collectionToStr(Collection<V> coll) {
        if (CollectionUtils.isEmpty(coll)) {
            return "[]";
        } else {
            try {
                // Up to 50 elements use the collection's own toString. Longer collections print
                // their size and then the first 50 elements, each followed by a comma and space,
                // e.g. 120 elements give "[(size:120),e1, e2, ... e50, ...]".
                if (coll.size() <= maxPrintSize) {
                    return coll.toString();
                }

                //过多时，只打印前maxPrintSize个
                StringBuilder sb = new StringBuilder();
                sb.append("[(size:").append(coll.size()).append("),");
                Iterator<V> iter = coll.iterator();
                for (int idx = 0; iter.hasNext() && idx < maxPrintSize; ++idx) {
                    V value = iter.next();
                    sb.append(value.toString()).append(", ");
                }
                sb.append("...]");
                return sb.toString();
            } catch (Exception ex) {
                LOGGER.error("collectionToStr error.", ex);
                return coll.toString();
            }
        }
    }

    public static <K> String mapToString(Map<K, QFilter> qfilterMap) {
        // Prints in the standard map style, "{k1=f1, k2=f2}", but renders each value with
        // qFilterToString; an empty map gives "{}".
        Iterator<Map.Entry<K, QFilter>> i = qfilterMap.entrySet().iterator();
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (; ; ) {
            Map.Entry<K, QFilter> e = i.next();
            K key = e.getKey();
            QFilter value = e.getValue();
            sb.append(key == qfilterMap ? "(this Map)" : key);
            sb.append('=');
            sb.append(value == qfilterMap ? "(this Map)" : qFilterToString(value));
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

    public static String qFilterToString(QFilter qFilter) {
        if (qFilter == null) {
            return "null";
        } else {
            try {
                Function<Object, String> param2StringFnc = QFilterToStringUtil::parametertoString;
                StringBuilder s = new StringBuilder(128);
                // A join SQL filter is printed as its property text alone, with no operator or
                // value.
                if (qFilter.isJoinSQLFilter()) {
                    s.append(qFilter.getProperty());
                } else {
                    s.append(qFilter.getProperty()).append(' ').append(qFilter.getCP());
                    // An expression value is appended straight after the operator with no space,
                    // so property a, operator = and expression b give "a =b".
                    if (qFilter.isExpressValue()) {
                        s.append(String.valueOf(qFilter.getOriginValue()));
                    } else {
                        String lcp = qFilter.getCP();
                        // Only in and not in, in any letter case, put the value list in brackets:
                        // "id in (1,2,3)", compared with "name = 'x'".
                        if (!lcp.equalsIgnoreCase("in") && !lcp.equalsIgnoreCase("not in")) {
                            s.append(' ').append(param2StringFnc.apply(qFilter.getOriginValue()));
                        } else {
                            s.append(" (").append(param2StringFnc.apply(qFilter.getOriginValue())).append(')');
                        }
                    }
                }

                if (!qFilter.getNests(false).isEmpty()) {
                    // Nested filters are rendered with the same parameter function, so their
                    // values print the same way.
                    resolveNests(qFilter, s, (nest) -> {
                        s.append(' ').append(nest.getOp()).append(' ').append(nest.getFilter().__toStringWithParamEncode(param2StringFnc));
                        return null;
                    });
                }

                return s.toString();
            } catch (Exception ex) {
                LOGGER.error("QFilter toString error.", ex);
                return qFilter.toString();
            }
        }
    }

    /**
     * Appends each nest as its op plus its filter text through nestFun, and inserts brackets into
     * the text built so far. Example with root text A and nests OR B then AND C, writing the ops
     * as OR and AND: because an OR is present, "(" goes first; B is appended; C is an AND after an
     * OR, so the text so far is wrapped into "((A OR B)"; after C, the closing bracket gives "((A
     * OR B) AND C)".
     */
    private static void resolveNests(QFilter qFilter, StringBuilder s, Function<QFilter.QFilterNest, Void> nestFun) {
        boolean withOr = false;
        // allOr stays true when no nest is an AND, including when there are no nests; that case
        // takes the plain loop below.
        boolean allOr = true;
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        Iterator nestIter = nests.iterator();

        boolean and;
        while (nestIter.hasNext()) {
            QFilter.QFilterNest nest = (QFilter.QFilterNest) nestIter.next();
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }

        if (withOr) {
            s.insert(0, '(');
        }

        if (allOr) {
            nestIter = nests.iterator();

            while (nestIter.hasNext()) {
                QFilter.QFilterNest nest = (QFilter.QFilterNest) nestIter.next();
                nestFun.apply(nest);
            }
        } else {
            boolean preIsAnd = true;
            nestIter = nests.iterator();

            while (nestIter.hasNext()) {
                QFilter.QFilterNest nest = (QFilter.QFilterNest) nestIter.next();
                and = nest.isAnd();
                // An AND right after an OR wraps everything so far, so the earlier OR chain
                // becomes one operand of the AND.
                if (!preIsAnd && and) {
                    s.insert(0, '(');
                    s.append(')');
                }

                nestFun.apply(nest);
                preIsAnd = and;
            }
        }

        if (withOr) {
            s.append(')');
        }

    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance, formatting dates
     * as yyyy-MM-dd HH:mm:ss.
     */
    private static final ThreadLocal<SimpleDateFormat> thSDF = ThreadLocals.create(() -> {
        return DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
    });

    /**
     * Writes the deduplicated values of a filter value as a comma list. A null value or an empty
     * array or collection gives "". Numbers, as QFilterUtil judges them, and Booleans print bare;
     * null elements print as ''; dates are quoted in the thread's format; arrays go element by
     * element through this method; anything else is quoted with its quotes doubled. The order
     * follows the HashSet used for deduplication, not the input, e.g. [3, "o'k", 3] can give
     * 3,'o''k'.
     */
    private static String parametertoString(Object value) {
        QParameter p = getInQParameter(value);
        if (p == null) {
            return "";
        } else {
            Object[] params = p.getParameters();
            StringBuilder s = new StringBuilder(params.length * 10);
            // More than 10 values get a size prefix, and the comma check then separates it from
            // the first value: 12 values start with "[size:12],".
            if (params.length > 10) {
                s.append("[size:").append(params.length).append("]");
            }
            int printSize = Math.min(maxPrintSize, params.length);
            for (int idx = 0; idx < printSize; ++idx) {
                Object param = params[idx];
                if (s.length() > 0) {
                    s.append(',');
                }
                if (param == null) {
                    s.append("''");
                } else {
                    Class<?> cls = param.getClass();
                    if (!QFilterUtil.isNumber(cls) && cls != Boolean.class) {
                        if (Date.class.isAssignableFrom(cls)) {
                            s.append('\'').append(thSDF.get().format((Date) param)).append('\'');
                        } else if (cls.isArray()) {
                            int n = Array.getLength(param);

                            for (int i = 0; i < n; ++i) {
                                if (i > 0) {
                                    s.append(',');
                                }

                                s.append(parametertoString(Array.get(param, i)));
                            }

                        } else if (value instanceof MultiBaseDataFilterValue) {
                            MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
                            s.append("{\"baseDataName\":\"").append(multi.getBaseDataName()).append("\",\"joinProperty\":\"").append(multi.getJoinProperty()).append("\",\"value\":\"").append(multi.getValue()).append("\"}");
                        } else {
                            s.append('\'').append(toSqlValueString(param)).append('\'');
                        }
                    } else {
                        s.append(param);
                    }
                }
            }
            // Beyond 50 values the list ends in "..." with no comma before it.
            if (params.length > maxPrintSize) {
                s.append("...");
            }
            return s.toString();
        }
    }

    /**
     * Doubling single quotes keeps the text in SQL literal form: o'k becomes o''k.
     */
    private static String toSqlValueString(Object value) {
        String v = String.valueOf(value);
        return v.replaceAll("'", "''");
    }

    /**
     * The SQL of the returned QParameter is a placeholder list sized to the values, e.g. 3 values
     * give "?,?,?"; this class reads only its parameters.
     */
    private static QParameter getInQParameter(Object value) {
        if (value == null) {
            return null;
        } else {
            Object[] params = getWithoutDuplicateInValues(value);
            int c = params.length;
            if (c > 0) {
                String sql = multiParamsSQL(c);
                return new QParameter(sql, params);
            } else {
                return null;
            }
        }
    }

    /**
     * Turns a filter value into a parameter array. Arrays, collections and other iterables are
     * deduplicated through a HashSet, and their deduplicated count is passed to
     * HugeInConfig.limitInSize. A Set is copied as it is, without that call. A
     * MultiBaseDataFilterValue yields its inner value, either as a collection's elements without
     * deduplication or as a single element. Any other object becomes a one-element array.
     */
    private static Object[] getWithoutDuplicateInValues(Object values) {
        if (values == null) {
            return null;
        } else {
            long startTime = System.currentTimeMillis();
            Object[] params = null;
            int c;
            if (values.getClass().isArray()) {
                c = Array.getLength(values);
                Set<Object> set = new HashSet(c);

                for (int i = 0; i < c; ++i) {
                    set.add(Array.get(values, i));
                }

                c = set.size();
                HugeInConfig.limitInSize(c);
                params = set.toArray(new Object[c]);
            } else if (values instanceof Set) {
                params = ((Set) values).toArray(new Object[((Set) values).size()]);
            } else if (values instanceof Collection) {
                Set<Object> set = new HashSet((Collection) values);
                c = set.size();
                HugeInConfig.limitInSize(c);
                params = set.toArray(new Object[c]);
            } else if (values instanceof Iterable) {
                Set<Object> set = new HashSet(16);
                Iterator iter = ((Iterable) values).iterator();

                while (iter.hasNext()) {
                    Object obj = iter.next();
                    set.add(obj);
                }

                c = set.size();
                HugeInConfig.limitInSize(c);
                params = set.toArray(new Object[c]);
            } else if (values instanceof MultiBaseDataFilterValue) {
                Object originValue = ((MultiBaseDataFilterValue) values).getValue();
                if (originValue instanceof Collection) {
                    params = ((Collection) originValue).toArray();
                } else {
                    params = new Object[]{originValue};
                }
            } else {
                params = new Object[]{values};
            }

            // The elapsed time is logged only when ORM log recording is switched on.
            if (true == ORMConfig.LOG_RECORD.getBoolean()) {
                LOGGER.info("getWithoutDuplicateInValues cost : [" + (System.currentTimeMillis() - startTime) + "]ms");
            }

            return params;
        }
    }

    private static String multiParamsSQL(int c) {
        StringBuilder s = new StringBuilder(c * 2);

        for (int i = 0; i < c; ++i) {
            if (i > 0) {
                s.append(',');
            }

            s.append('?');
        }

        return s.toString();
    }
}
