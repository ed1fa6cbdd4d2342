// Stand-in for the HR base layer's search storage base (kd.hr.hbp.business.service.query.es.storage.BaseEsStorage):
// turns EsFilterField conditions (compare types, nested paths, and/or chains) into Elasticsearch queries.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDException;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class BaseEsStorage {

    /** Failed documents named one by one in a bulk failure message; the rest are only counted. */
    private static final int MAX_FAILURES_IN_MESSAGE = 5;

    /** Negative compare types and the positive ones they deny. */
    private static final Map<String, String> NEGATIONS = new HashMap<>(8);

    static {
        NEGATIONS.put("!=", "=");
        NEGATIONS.put("<>", "=");
        NEGATIONS.put("not in", "in");
        NEGATIONS.put("not like", "like");
        NEGATIONS.put("is null", "is not null");
    }

    public BaseEsStorage() {
    }

    /**
     * All conditions must hold. Returns null when there is no condition, so callers can search everything.
     */
    public QueryBuilder buidQueryBuilder(List<EsFilterField> filters) {
        List<QueryBuilder> queryBuilders = new ArrayList<>(filters == null ? 0 : filters.size());
        if (filters != null) {
            for (EsFilterField filter : filters) {
                if (filter != null) {
                    queryBuilders.add(buidNestQueryBuilder(filter));
                }
            }
        }
        if (queryBuilders.isEmpty()) {
            return null;
        }
        if (queryBuilders.size() == 1) {
            return queryBuilders.get(0);
        }
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        queryBuilders.forEach(boolQueryBuilder::must);
        return boolQueryBuilder;
    }

    /**
     * One condition with the conditions chained to it by and()/or(), combined left to right in the order they were
     * chained: a.and(b); a.or(c) gives (a and b) or c.
     */
    public QueryBuilder buidNestQueryBuilder(EsFilterField filter) {
        QueryBuilder result = buildSingleQueryBuilder(filter);
        BoolQueryBuilder chain = null;
        boolean chainAnd = false;
        for (EsFilterField.Nest nest : filter.getNests()) {
            QueryBuilder next = buidNestQueryBuilder(nest.filter);
            if (chain == null || chainAnd != nest.and) {
                chain = QueryBuilders.boolQuery();
                chainAnd = nest.and;
                addClause(chain, chainAnd, result);
                result = chain;
            }
            addClause(chain, chainAnd, next);
        }
        return result;
    }

    private static void addClause(BoolQueryBuilder chain, boolean and, QueryBuilder clause) {
        if (and) {
            chain.must(clause);
        } else {
            chain.should(clause).minimumShouldMatch(1);
        }
    }

    /**
     * A condition with a path is on a nested field. The nested path is the path itself when the field name starts
     * with it, otherwise the first part of the field name (callers may pass the related entity's number as path and
     * name the field by the entity's alias, which is the nested field in the index). A negative condition on a
     * nested field denies the positive one over all nested rows, so rows without the nested value count as empty.
     */
    private QueryBuilder buildSingleQueryBuilder(EsFilterField filter) {
        String nestedPath = getNestedPath(filter);
        if (nestedPath == null) {
            return buidQueryBuilderBase(filter);
        }
        String positiveCp = NEGATIONS.get(normalizeCp(filter.getCp()));
        if (positiveCp == null) {
            return QueryBuilders.nestedQuery(nestedPath, buidQueryBuilderBase(filter), ScoreMode.Max);
        }
        EsFilterField positive = new EsFilterField(filter.getPath(), filter.getName(), positiveCp, filter.getKeywords());
        return QueryBuilders.boolQuery()
                .mustNot(QueryBuilders.nestedQuery(nestedPath, buidQueryBuilderBase(positive), ScoreMode.Max));
    }

    private static String getNestedPath(EsFilterField filter) {
        String path = filter.getPath();
        if (StringUtils.isBlank(path)) {
            return null;
        }
        String name = filter.getName();
        if (name.startsWith(path + ".") || !name.contains(".")) {
            return path;
        }
        return name.substring(0, name.indexOf('.'));
    }

    /**
     * The query of one condition on its field, without nested path and chained conditions. Compare types: = != <>
     * > >= < <= in, not in, like, not like (SQL wildcards % and _), ftlike, match, is null, is not null. The
     * constant conditions 1 = 1 and 1 != 1 match everything and nothing.
     */
    protected QueryBuilder buidQueryBuilderBase(EsFilterField filter) {
        String name = filter.getName();
        String cp = normalizeCp(filter.getCp());
        Object[] keywords = filter.getKeywords();
        Object first = keywords.length == 0 ? null : keywords[0];
        if (isConstant(name) && first != null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            boolean holds = "1".equals(String.valueOf(first)) == "=".equals(cp);
            return holds ? QueryBuilders.matchAllQuery() : new MatchNoneQueryBuilder();
        }
        String positiveCp = NEGATIONS.get(cp);
        if (positiveCp != null) {
            EsFilterField positive = new EsFilterField(filter.getPath(), name, positiveCp, keywords);
            return QueryBuilders.boolQuery().mustNot(buidQueryBuilderBase(positive));
        }
        switch (cp) {
            case "=":
                if (first == null) {
                    return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(name));
                }
                return keywords.length == 1 ? QueryBuilders.termQuery(name, first)
                        : QueryBuilders.termsQuery(name, nonNullValues(keywords));
            case "in":
                return QueryBuilders.termsQuery(name, nonNullValues(keywords));
            case ">":
                return QueryBuilders.rangeQuery(name).gt(first);
            case ">=":
                return QueryBuilders.rangeQuery(name).gte(first);
            case "<":
                return QueryBuilders.rangeQuery(name).lt(first);
            case "<=":
                return QueryBuilders.rangeQuery(name).lte(first);
            case "like":
            case "ftlike":
                return likeQuery(name, String.valueOf(first));
            case "match":
                return QueryBuilders.matchQuery(name, first);
            case "is not null":
                return QueryBuilders.existsQuery(name);
            default:
                throw new KDException(BosEsErrorCode.esException, "unsupported compare type: " + filter.getCp());
        }
    }

    private static String normalizeCp(String cp) {
        return cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static boolean isConstant(String name) {
        return "1".equals(name) || "1.keyword".equals(name);
    }

    private static List<Object> nonNullValues(Object[] keywords) {
        List<Object> values = new ArrayList<>(keywords.length);
        for (Object keyword : keywords) {
            if (keyword != null) {
                values.add(keyword);
            }
        }
        return values;
    }

    /**
     * SQL like as a wildcard query. On a keyword field that is exact; an analysed text field holds single words, so
     * there the text may also match as words (all of them, in any order).
     */
    private static QueryBuilder likeQuery(String name, String pattern) {
        StringBuilder wildcard = new StringBuilder(pattern.length());
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                wildcard.append('*');
            } else if (c == '_') {
                wildcard.append('?');
            } else {
                if (c == '*' || c == '?' || c == '\\') {
                    wildcard.append('\\');
                }
                wildcard.append(c);
            }
        }
        QueryBuilder wildcardQuery = QueryBuilders.wildcardQuery(name, wildcard.toString());
        String text = pattern.replace('%', ' ').trim();
        if (name.endsWith(".keyword") || text.isEmpty()) {
            return wildcardQuery;
        }
        return QueryBuilders.boolQuery().should(wildcardQuery)
                .should(QueryBuilders.matchQuery(name, text).operator(Operator.AND)).minimumShouldMatch(1);
    }

    /**
     * Message for a bulk save with failed documents: how many failed of how many, and the first failures.
     */
    protected String buildBulkFailureMessage(int total, List<BulkItemResponse> failures) {
        StringBuilder sb = new StringBuilder();
        sb.append("failed to save ").append(failures.size()).append(" of ").append(total).append(" documents");
        int shown = 0;
        for (BulkItemResponse failure : failures) {
            if (shown == MAX_FAILURES_IN_MESSAGE) {
                sb.append("; ...");
                break;
            }
            sb.append("; [").append(failure.getIndex()).append('/').append(failure.getId()).append("] ")
                    .append(Objects.toString(failure.getFailureMessage(), ""));
            shown++;
        }
        return sb.toString();
    }
}
