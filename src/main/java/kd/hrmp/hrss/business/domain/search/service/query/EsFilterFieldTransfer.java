/*
 * Converts platform QFilter conditions into a tree of EsFilterField objects for Elasticsearch.
 * transferQFilter hands each non-null filter to qFilterToEsFilter. qFilterToEsFilter looks up the
 * ES path from the context's join relations through getEsPath. It maps the three QFilterUtil empty
 * operators to alternatives of "is null" or blank values, and sends every other operator to
 * buildSingleFilterField. Nested filters are converted recursively and hung on the first field
 * with and/or, so the result keeps the QFilter nesting.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

import org.apache.commons.collections.CollectionUtils;

/**
 * QFilter条件转换器
 */
public class EsFilterFieldTransfer {
    /**
     * 转换过滤条件
     */
    public List<EsFilterField> transferQFilter(HRComplexObjContext complexObjContext, QFilter[] filters) {
        List<EsFilterField> esFilterFields = new ArrayList<>();
        // A null array gives an empty list rather than null, so callers can iterate without a
        // check.
        if (filters == null) {
            return esFilterFields;
        }

        for (int i = 0, n = filters.length; i < n; i++) {
            // Null elements are skipped, so the result can be shorter than the input array.
            if (null == filters[i]) {
                continue;
            }
            EsFilterField esFilterField = qFilterToEsFilter(complexObjContext, filters[i]);
            esFilterFields.add(esFilterField);
        }

        return esFilterFields;
    }

    /**
     * 获取平台属性对应的ES主题名称
     */
    public String getEsPath(HRComplexObjContext complexObjContext, String fullPropertyName) {
        // Only the first dotted segment is used, as a relation alias; for example "dept.name"
        // looks up "dept", while a plain "name" returns a null path.
        String[] split = fullPropertyName.split("\\.");
        if (split.length < 2) {
            return null;
        }
        // The map is rebuilt on every call; Collectors.toMap throws IllegalStateException if two
        // relations share an alias.
        Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        // An alias that matches no join relation also yields a null path.
        return relEntityMap.get(split[0]);
    }

    @SuppressWarnings("unchecked")
    public EsFilterField qFilterToEsFilter(HRComplexObjContext complexObjContext, QFilter filter) {
        EsFilterField firstAnd;
        String path = getEsPath(complexObjContext, filter.getProperty());
        // Operators are compared case-insensitively; the empty-decimal case means "is null OR =
        // 0".
        if (filter.getCP().equalsIgnoreCase(QFilterUtil.hrEmptyDecimal)) {
            firstAnd = new EsFilterField(path, filter.getProperty(), "is null");
            firstAnd.or(new EsFilterField(path, filter.getProperty(), "=", new Object[]{0}));
        } else if (filter.getCP().equalsIgnoreCase(QFilterUtil.hrEmptyText)) {
            // Empty text means null, an empty string or a single space.
            firstAnd = new EsFilterField(path, filter.getProperty(), "is null");
            firstAnd.or(new EsFilterField(path, filter.getProperty(), "=", new Object[]{""}));
            firstAnd.or(new EsFilterField(path, filter.getProperty(), "=", new Object[]{" "}));
        } else if (filter.getCP().equalsIgnoreCase(QFilterUtil.hrEmptyFieldText)) {
            // The same three alternatives, but applied to the ".keyword" sub-field so they compare
            // the exact stored string.
            String propStr = filter.getProperty() + ".keyword";
            firstAnd = new EsFilterField(path, propStr, "is null");
            firstAnd.or(new EsFilterField(path, propStr, "=", new Object[]{""}));
            firstAnd.or(new EsFilterField(path, propStr, "=", new Object[]{" "}));
        } else {
            firstAnd = buildSingleFilterField(path, filter);
        }

        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return firstAnd;
        }

        // Each nest is attached to firstAnd in list order, with its own operator, after a
        // recursive conversion that uses the same context.
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                firstAnd.and(qFilterToEsFilter(complexObjContext, nest.getFilter()));
            } else {
                firstAnd.or(qFilterToEsFilter(complexObjContext, nest.getFilter()));
            }
        }

        return firstAnd;
    }

    @SuppressWarnings("unchecked")
    private EsFilterField buildSingleFilterField(String path, QFilter qFilter) {
        StringBuilder name = new StringBuilder();
        name.append(qFilter.getProperty());
        Object value = qFilter.getValue();
        // Properties ending in "_store_value4es" never get the ".keyword" suffix.
        boolean useKeyWord = !qFilter.getProperty().endsWith("_store_value4es");
        // A single String value only adjusts the name here and then falls through to the final
        // return, which wraps it in a one-element array.
        if (value instanceof String && useKeyWord) {
            name.append(".keyword");
        } else if (value instanceof Object[]) {
            Object[] valueArr = (Object[]) qFilter.getValue();
            // Only the first element decides the suffix; for example {"a", 1} gets ".keyword" but
            // {1, "a"} does not.
            if (valueArr != null && valueArr.length > 0 && valueArr[0] instanceof String && useKeyWord) {
                name.append(".keyword");
            }
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueArr);
        } else if (value instanceof List) {
            List valueList = (List) qFilter.getValue();
            // Lists and Sets are turned into arrays, so EsFilterField always receives an Object[].
            Object[] valueListArr = valueList.toArray();
            if (valueListArr.length > 0 && valueListArr[0] instanceof String && useKeyWord) {
                name.append(".keyword");
            }
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueListArr);
        } else if (value instanceof Set) {
            Set valueSet = (Set) qFilter.getValue();
            Object[] valueSetArr = valueSet.toArray();
            if (valueSetArr.length > 0 && valueSetArr[0] instanceof String && useKeyWord) {
                name.append(".keyword");
            }
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueSetArr);
        }
        // Other values, such as numbers or null, are wrapped as a one-element array with no
        // suffix; for example 5 becomes [5].
        return new EsFilterField(path, name.toString(), qFilter.getCP(), new Object[]{value});
    }

}
