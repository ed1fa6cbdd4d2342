/*
 * Turns smart-search input into Elasticsearch query trees: either a QFilter tree produced from a
 * GPT analysis, or a keyword with its word configurations. getQueryBuilder maps each AI field to
 * its boost groups and walks the QFilter and its nests recursively. Each boost group is resolved
 * entity by entity through a parseBoostGroup variant, and boostQueryBuilder turns each group into
 * one boosted clause. Entities whose alias appears in the complex object's join relations are
 * searched under a nested path named by that alias; entities without a field list get a
 * whole-document multi_match. Field lists become either match-style queries or exact filters built
 * through EsFilterFieldTransfer and SmartSearchEsEsStorage. A null result anywhere means nothing
 * usable was built, and every caller skips it instead of adding an empty clause.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.smartsearch.GPTKWAnalysisBO;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.common.enums.GPTCompareEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Es 查询条件构造类
 *
 */
public class EsQueryBuilder {

    private static final Log LOGGER = LogFactory.getLog(EsQueryBuilder.class);

    /**
     * aiField配置映射结构转换
     *
     * @return
     */
    public static QueryBuilder getQueryBuilder(HRComplexObjContext complexObjContext,
                                               ESSearchTypeEnum searchType,
                                               QFilter gptFilterResult,
                                               List<SmartSearchWordConfig> searchWordConfigList) {
        // A missing configuration list or filter yields null rather than a match-all query, so the
        // caller must treat null as "no condition".
        if (searchWordConfigList == null || searchWordConfigList.isEmpty() || gptFilterResult == null) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException when two configurations share the same AI
        // field, and NullPointerException when a configuration's boost group list is null.
        Map<String, List<SmartSearchBoostGroup>> aiFieldBoostMap = searchWordConfigList.stream().collect(Collectors.toMap(SmartSearchWordConfig::getAiField, SmartSearchWordConfig::getBoostGroupList));
        // A single MainEntityTypeUtil is handed down the whole recursive walk instead of being
        // created per nest.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        //递归层级控制
        int recursion = 0;
        // Depth starts at 0 for the root filter, and each nest level adds 1.
        return genQueryBuilderByAiFieldFilter(searchType, complexObjContext, gptFilterResult, aiFieldBoostMap, mainEntityTypeUtil, recursion);
    }

    /**
     * 1=1 特判处理
     *
     * @param gptFilterResult
     * @return
     */
    private static boolean is1Eq1(QFilter gptFilterResult) {
        // Matches a filter whose property is the string "1" and whose value prints as "1"; for
        // example, QFilter("1", "=", 1) and QFilter("1", "=", "1") both qualify. Such a root
        // carries no condition of its own, and only its nests contribute.
        return gptFilterResult.getProperty().equals("1") &&
                String.valueOf(gptFilterResult.getValue()).equals("1");
    }

    /**
     * qfilter 生成ESQueryBuilder
     *
     * @param searchType
     * @param complexObjContext
     * @param gptFilterResult
     * @param aiFieldBoostMap
     * @return
     */
    private static QueryBuilder genQueryBuilderByAiFieldFilter(ESSearchTypeEnum searchType,
                                                               HRComplexObjContext complexObjContext,
                                                               QFilter gptFilterResult,
                                                               Map<String, List<SmartSearchBoostGroup>> aiFieldBoostMap,
                                                               MainEntityTypeUtil mainEntityTypeUtil, int recursion) {
        // Stops the walk when the nesting depth passes 100, and a null result drops the whole
        // subtree.
        if (recursion > 100) {
            LOGGER.info("The recursion level is too deep qfilter:{}", gptFilterResult);
            return null;
        }
        // Stays null until some clause is added, so a filter that produces nothing returns null
        // instead of an empty bool query.
        BoolQueryBuilder boolQueryBuilder = null;
        //1=1 特判处理
        if (!is1Eq1(gptFilterResult)) {
            String property = gptFilterResult.getProperty();
            // The QFilter property is the AI field name that keys the boost configuration map.
            List<SmartSearchBoostGroup> smartSearchBoostGroups = aiFieldBoostMap.get(property);
            if (CollectionUtils.isEmpty(smartSearchBoostGroups)) {
                LOGGER.info("fieldCategory entityFiled config not exists property:{}", property);
                // Returning here skips the nest loop below, so the nests of an unconfigured filter
                // are dropped together with it.
                return null;
            }
            for (SmartSearchBoostGroup smartSearchBoostGroup : smartSearchBoostGroups) {
                // Uses the QFilter overload, so the filter's comparison operator and value drive
                // each entity's query.
                List<QueryBuilder> queryBuilderList = parseBoostGroup(searchType, gptFilterResult, complexObjContext, smartSearchBoostGroup.getEntityList(), mainEntityTypeUtil);
                float boostValue = smartSearchBoostGroup.getBoostValue();
                QueryBuilder singleQueryBuilder = boostQueryBuilder(queryBuilderList, boostValue);
                //单个权重检索语句没有构造出来
                if (singleQueryBuilder == null) {
                    continue;
                }
                if (boolQueryBuilder == null) {
                    boolQueryBuilder = QueryBuilders.boolQuery();
                }
                // Boost groups are alternatives: a document matching any group satisfies this
                // filter, and higher-boosted groups score more.
                boolQueryBuilder.should(singleQueryBuilder);
            }
            // The filter's own condition stays required next to the must clauses of AND nests: one
            // of its groups, or an OR nest, has to match.
            if (boolQueryBuilder != null) {
                boolQueryBuilder.minimumShouldMatch(1);
            }
        }
        // For a 1=1 root, boolQueryBuilder is still null here, and only these nests can create it.
        List<QFilter.QFilterNest> nests = gptFilterResult.getNests(false);
        // For a 1=1 root no minimumShouldMatch is set, and Elasticsearch treats should clauses as
        // optional once a must clause exists. For example, "1=1 AND a OR b" yields must(a) with an
        // optional should(b).
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            // Sibling nests are all visited one level below this filter.
            QueryBuilder nestBuilder = genQueryBuilderByAiFieldFilter(searchType, complexObjContext, filter, aiFieldBoostMap, mainEntityTypeUtil, recursion + 1);
            // A nest that yields no query, such as one on a property without boost configuration,
            // is left out.
            if (nestBuilder == null) {
                continue;
            }
            if (boolQueryBuilder == null) {
                boolQueryBuilder = QueryBuilders.boolQuery();
            }
            String op = nest.getOp();
            // The operator is compared case-insensitively, and every value other than AND,
            // including OR, becomes a should clause.
            if ("AND".equalsIgnoreCase(op)) {
                boolQueryBuilder.must(nestBuilder);
            } else {
                boolQueryBuilder.should(nestBuilder);
            }
        }
        // Null when neither the filter's own groups nor any nest produced a query.
        return boolQueryBuilder;
    }

    /**
     * Without a GPT analysis the raw search key is matched; with one, the analysed operator
     * decides between text matching and exact filtering.
     */
    private static QueryBuilder genQueryBuilderByWordConfig(ESSearchTypeEnum searchType, String searchKey, HRComplexObjContext complexObjContext, SmartSearchWordConfig wordConfig) {
        GPTKWAnalysisBO gptkwAnalysisBO = wordConfig.getGptkwAnalysisBO();
        if (gptkwAnalysisBO == null) {
            return parseWordConfig(searchType, searchKey, complexObjContext, wordConfig.getBoostGroupList());
        } else {
            String operator = gptkwAnalysisBO.getOperator();
            // An operator unknown to GPTCompareEnum gives null, which is handled like CONTAINS.
            GPTCompareEnum gptCompareEnum = GPTCompareEnum.getEnum(operator);
            // 是否包含类型 生成Match/ Match-Phrase 查询
            if (gptCompareEnum == null || gptCompareEnum == GPTCompareEnum.CONTAINS || gptCompareEnum == GPTCompareEnum.NOT_CONTAINS) {
                //简单分词使用 GPT解析后的分词结果进行检索
                LOGGER.info("searchBuilder match:{}", gptkwAnalysisBO);
                // Matches the standardised value from the analysis instead of the raw search key.
                QueryBuilder queryBuilder = parseWordConfig(searchType, gptkwAnalysisBO.getStdValue(), complexObjContext, wordConfig.getBoostGroupList());
                //不包含直接取反
                if (gptCompareEnum == GPTCompareEnum.NOT_CONTAINS) {
                    // NOT_CONTAINS wraps the whole contains query in must_not, so documents
                    // matching any boost group are excluded.
                    queryBuilder = QueryBuilders.boolQuery().mustNot(queryBuilder);
                }
                return queryBuilder;
            } else {
                //复杂表达式采用精准条件
                LOGGER.info("searchBuilder filter:{}", gptkwAnalysisBO);
                // Equality, range and in comparisons go through typed QFilter conversion rather
                // than full-text matching.
                return genFilterByWordConfig(searchType, complexObjContext, wordConfig);
            }
        }
    }

    /**
     * 生成精确过滤查询语句
     *
     * @return
     */
    private static QueryBuilder genFilterByWordConfig(ESSearchTypeEnum searchType, HRComplexObjContext complexObjContext, SmartSearchWordConfig wordConfig) {
        GPTKWAnalysisBO gptkwAnalysisBO = wordConfig.getGptkwAnalysisBO();
        String operator = gptkwAnalysisBO.getOperator();
        GPTCompareEnum gptCompareEnum = GPTCompareEnum.getEnum(operator);
        List<SmartSearchBoostGroup> boostGroupList = wordConfig.getBoostGroupList();
        // A fresh MainEntityTypeUtil is created here because this path does not receive one from a
        // caller.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        BoolQueryBuilder boolQueryBuilder = null;
        // Same group-combining pattern as parseWordConfig, but each entity yields an exact filter
        // built from the analysed operator and value.
        for (SmartSearchBoostGroup smartSearchBoostGroup : boostGroupList) {
            List<QueryBuilder> queryBuilderList = parseBoostGroupByFilter(smartSearchBoostGroup.getEntityList(), gptCompareEnum, gptkwAnalysisBO.getStdValue(), complexObjContext, searchType, mainEntityTypeUtil);
            float boostValue = smartSearchBoostGroup.getBoostValue();
            QueryBuilder singleQueryBuilder = boostQueryBuilder(queryBuilderList, boostValue);
            //单个权重检索语句没有构造出来
            if (singleQueryBuilder == null) {
                continue;
            }
            if (boolQueryBuilder == null) {
                boolQueryBuilder = QueryBuilders.boolQuery();
            }
            boolQueryBuilder.should(singleQueryBuilder);
        }
        // Null when no boost group produced a query.
        return boolQueryBuilder;
    }


    /**
     * 分词结果解析为ESQueryBuilder
     *
     * @param searchKey
     * @return
     */
    public static QueryBuilder parseWordConfig(ESSearchTypeEnum searchType, String searchKey, HRComplexObjContext complexObjContext, List<SmartSearchBoostGroup> boostGroupList) {
        // Each boost group becomes one boosted should clause, and the groups are ORed together.
        // The method returns null if every group came out empty.
        BoolQueryBuilder boolQueryBuilder = null;
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (SmartSearchBoostGroup smartSearchBoostGroup : boostGroupList) {
            List<QueryBuilder> queryBuilderList = parseBoostGroup(searchType, searchKey, complexObjContext, smartSearchBoostGroup.getEntityList(), mainEntityTypeUtil);
            float boostValue = smartSearchBoostGroup.getBoostValue();
            QueryBuilder singleQueryBuilder = boostQueryBuilder(queryBuilderList, boostValue);
            //单个权重检索语句没有构造出来
            if (singleQueryBuilder == null) {
                continue;
            }
            if (boolQueryBuilder == null) {
                boolQueryBuilder = QueryBuilders.boolQuery();
            }
            boolQueryBuilder.should(singleQueryBuilder);
        }
        return boolQueryBuilder;
    }

    /**
     * 处理权重分组
     *
     * @param queryBuilderList
     * @param boostValue
     * @return
     */
    private static QueryBuilder boostQueryBuilder(List<QueryBuilder> queryBuilderList, float boostValue) {
        // An empty group list means the group matched no usable field, and the caller skips the
        // group.
        if (CollectionUtils.isEmpty(queryBuilderList)) {
            return null;
        }
        if (queryBuilderList.size() == 1) {
            // With one query, the boost is set on that query directly rather than on a wrapper.
            return queryBuilderList.get(0).boost(boostValue);
        }
        // For example, three entity queries with boost 2.0 become bool{should:[q1,q2,q3],
        // boost:2.0}, so any single entity matching earns the group's weight.
        BoolQueryBuilder boolQueryBuilder = null;
        for (QueryBuilder queryBuilder : queryBuilderList) {
            if (boolQueryBuilder == null) {
                boolQueryBuilder = QueryBuilders.boolQuery();
                boolQueryBuilder.boost(boostValue);
            }
            boolQueryBuilder.should(queryBuilder);
        }
        return boolQueryBuilder;
    }


    /**
     * 单个权重组构造QueryBuilder
     *
     * @param entityList
     * @return
     */
    private static List<QueryBuilder> parseBoostGroupByFilter(List<SmartSearchEntity> entityList, GPTCompareEnum gptCompareEnum, String stdValue, HRComplexObjContext complexObjContext, ESSearchTypeEnum searchType, MainEntityTypeUtil mainEntityTypeUtil) {
        // Maps each joined entity alias to its entity number. Collectors.toMap throws
        // IllegalStateException if two join relations share an alias.
        Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));

        List<QueryBuilder> queryBuilderList = Lists.newArrayListWithCapacity(entityList.size());
        for (SmartSearchEntity smartSearchEntity : entityList) {
            String entityAlias = smartSearchEntity.getEntityAlias();
            // An alias missing from the join relations is taken to be the main entity: it has no
            // nested path and is resolved against the context's own entity number.
            String subEntityNumber = relEntityMap.get(entityAlias);
            String realEntityNumber = subEntityNumber;
            String nestPath = null;
            String fieldAliasStr = smartSearchEntity.getFieldAliasStr();
            //子实体类
            if (HRStringUtils.isNotEmpty(subEntityNumber)) {
                nestPath = entityAlias;
            } else {
                realEntityNumber = complexObjContext.getEntityNumber();
            }
            QueryBuilder queryBuilder;
            if (HRStringUtils.isEmpty(fieldAliasStr)) {
                //全字段检索
                queryBuilder = genFullEntitySearchBuilder(stdValue, searchType, nestPath);
            } else {
                //生成单个主/子
                queryBuilder = genMultiFieldFilterBuilder(complexObjContext, fieldAliasStr, gptCompareEnum, stdValue, entityAlias, mainEntityTypeUtil.getMainEntityType(realEntityNumber));
            }
            if (queryBuilder != null) {
                queryBuilderList.add(queryBuilder);
            }
        }
        return queryBuilderList;
    }


    /**
     * 单个权重组构造QueryBuilder
     *
     * @param entityList
     * @return
     */
    private static List<QueryBuilder> parseBoostGroup(ESSearchTypeEnum searchType, String searchKey, HRComplexObjContext complexObjContext, List<SmartSearchEntity> entityList, MainEntityTypeUtil mainEntityTypeUtil) {
        // Keyword variant: the same entity resolution as parseBoostGroupByFilter, but fields are
        // matched as text with the search type.
        Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        List<QueryBuilder> queryBuilderList = Lists.newArrayListWithCapacity(entityList.size());
        for (SmartSearchEntity smartSearchEntity : entityList) {
            String entityAlias = smartSearchEntity.getEntityAlias();

            String subEntityNumber = relEntityMap.get(entityAlias);
            String realEntityNumber = subEntityNumber;
            String nestPath = null;
            String fieldAliasStr = smartSearchEntity.getFieldAliasStr();
            //子实体类
            if (HRStringUtils.isNotEmpty(subEntityNumber)) {
                nestPath = entityAlias;
            } else {
                realEntityNumber = complexObjContext.getEntityNumber();
            }
            QueryBuilder queryBuilder;
            if (HRStringUtils.isEmpty(fieldAliasStr)) {
                //则直接全字段检索
                queryBuilder = genFullEntitySearchBuilder(searchKey, searchType, nestPath);
            } else {
                //生成单个主/子
                queryBuilder = genMultiFieldSearchBuilder(searchType, searchKey, entityAlias, mainEntityTypeUtil.getMainEntityType(realEntityNumber), nestPath, fieldAliasStr);
            }
            if (queryBuilder != null) {
                queryBuilderList.add(queryBuilder);
            }
        }
        return queryBuilderList;
    }


    /**
     * 按 QFilter 条件构造单个权重组QueryBuilder
     *
     * @param complexObjContext
     * @param groupEntityList
     * @return
     */
    private static List<QueryBuilder> parseBoostGroup(ESSearchTypeEnum searchType, QFilter gptFilterResult, HRComplexObjContext complexObjContext, List<SmartSearchEntity> groupEntityList, MainEntityTypeUtil mainEntityTypeUtil) {
        // QFilter variant: the same entity resolution, with the filter's CP and value passed
        // through unchanged.
        Map<String, String> relEntityMap = complexObjContext.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        List<QueryBuilder> queryBuilderList = Lists.newArrayListWithCapacity(groupEntityList.size());
        for (SmartSearchEntity smartSearchEntity : groupEntityList) {
            String entityAlias = smartSearchEntity.getEntityAlias();
            String subEntityNumber = relEntityMap.get(entityAlias);
            String realEntityNumber = subEntityNumber;
            String nestPath = null;
            String fieldAliasStr = smartSearchEntity.getFieldAliasStr();
            //子实体类
            if (HRStringUtils.isNotEmpty(subEntityNumber)) {
                nestPath = entityAlias;
            } else {
                realEntityNumber = complexObjContext.getEntityNumber();
            }
            QueryBuilder queryBuilder;
            if (HRStringUtils.isEmpty(fieldAliasStr)) {
                //则直接全字段检索
                LOGGER.info("FULL_ENTITY search fieldCategory：{}, entityAlias:{}, value:{}", gptFilterResult.getProperty(), entityAlias, gptFilterResult.getValue());
                // A null value, as of an is null comparison, has no text to search the whole entity
                // for, so the entity is skipped.
                queryBuilder = gptFilterResult.getValue() == null ? null : genFullEntitySearchBuilder(gptFilterResult.getValue().toString(), searchType, nestPath);
            } else {
                //生成单个主/子
                queryBuilder = genMultiFieldFilterBuilder(complexObjContext, fieldAliasStr, gptFilterResult.getCP(), gptFilterResult.getValue(), entityAlias, mainEntityTypeUtil.getMainEntityType(realEntityNumber));
            }
            if (queryBuilder != null) {
                queryBuilderList.add(queryBuilder);
            }
        }
        return queryBuilderList;
    }

    /**
     * Builds one QFilter for a field. A label field gets the ".labelValues" suffix and keeps its
     * value as given. Any other field is looked up on the entity type so the value can be
     * converted to the property's Java type. For in and not in, duplicate entries are removed
     * first and each remaining entry is converted separately; for example, a Long property with an
     * in value of repeated ids yields a list of distinct values, each run through the LONG
     * conversion.
     */
    private static QFilter gptFilterTransQFilter(String fullFieldStr, String fieldAlias, String cp, Object compareVal, MainEntityType mainentityType) {
        Object stdValue = compareVal;
        if (LabelFieldUtil.isLabelField(fieldAlias)) {
            fieldAlias = fieldAlias + ".labelValues";
        } else {
            IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(mainentityType, fullFieldStr);
            if (fieldProperty == null) {
                LOGGER.warn("fullFieldStr:{} entityType is null", fullFieldStr);
                // Null is returned when the field does not exist on the resolved entity type.
                return null;
            }
            try {
                if ("in".equals(cp) || "not in".equals(cp)) {
                    Object[] objectArr = QFilterUtilHR.getWithoutDuplicateInValues(compareVal);
                    List<Object> filterValList = new ArrayList<>(10);
                    for (Object singleVal : objectArr) {
                        filterValList.add(transStdValue(singleVal, fieldProperty));
                    }
                    stdValue = filterValList;
                } else {
                    stdValue = transStdValue(compareVal, fieldProperty);
                }
            } catch (Exception exception) {
                // If conversion throws, the value assigned so far is kept; for in and not in that
                // is the unconverted original, because the list is only assigned after the loop
                // completes.
                LOGGER.warn("transStdValue fieldAlias:{},stdValue:{},exception:{}", fieldAlias, stdValue, exception.getMessage());
            }
        }
        // The field name keeps its alias-prefixed form, while only the lookup used the unprefixed
        // name.
        return new QFilter(fieldAlias, cp, stdValue);
    }

    /**
     * GPT variant: here in and not in values arrive as one comma-separated string. For example,
     * "3,5" on an Integer property is split into "3" and "5", and each part is converted to
     * Integer. The split parts are not trimmed before conversion.
     */
    private static QFilter gptFilterTransQFilter(String fullFieldStr, String fieldAlias, GPTCompareEnum gptCompareEnum, String stdValue, MainEntityType mainentityType) {
        Object compareVal = stdValue;
        if (LabelFieldUtil.isLabelField(fieldAlias)) {
            fieldAlias = fieldAlias + ".labelValues";
        } else {
            IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(mainentityType, fullFieldStr);
            if (fieldProperty == null) {
                LOGGER.warn("fullFieldStr:{} entityType is null", fullFieldStr);
                return null;
            }
            try {
                if (gptCompareEnum == GPTCompareEnum.IN || gptCompareEnum == GPTCompareEnum.NOT_IN) {
                    String[] split = stdValue.split(",");
                    List<Object> filterValList = new ArrayList<>(10);
                    for (String singleVal : split) {
                        filterValList.add(transStdValue(singleVal, fieldProperty));
                    }
                    compareVal = filterValList;
                } else {
                    compareVal = transStdValue(stdValue, fieldProperty);
                }
            } catch (Exception exception) {
                LOGGER.warn("transStdValue fieldAlias:{},stdValue:{},exception:{}", fieldAlias, stdValue, exception.getMessage());
            }
        }
        // The QFilter operator comes from the enum's own mapping, not from the raw GPT operator
        // text.
        return new QFilter(fieldAlias, gptCompareEnum.getQFilterOp(), compareVal);
    }

    /**
     * Each comma-separated field becomes a typed QFilter, which is then turned into an
     * EsFilterField and an Elasticsearch query by the storage class. The per-field queries are
     * ORed, so a hit on any listed field is enough. For example, with alias "p" and fields
     * "p.name,p.code", the lookup uses "name" and "code" while the filters keep "p.name" and
     * "p.code".
     */
    private static QueryBuilder genMultiFieldFilterBuilder(HRComplexObjContext complexObjContext, String allFieldAlias, GPTCompareEnum gptCompareEnum, String keyword, String entityAlias, MainEntityType mainEntityType) {
        String entityFieldPrex = entityAlias + ".";
        String[] fields = allFieldAlias.split(",");
        List<QFilter> orQFilterList = new ArrayList<>(10);
        for (String fieldAlias : fields) {
            try {
                String fullFieldStr = fieldAlias;
                // A field written as alias.field is looked up on the entity type without the alias
                // prefix, while the QFilter keeps the full alias form.
                if (fullFieldStr.startsWith(entityFieldPrex)) {
                    fullFieldStr = fullFieldStr.substring(entityFieldPrex.length());
                }
                QFilter qFilter = gptFilterTransQFilter(fullFieldStr, fieldAlias, gptCompareEnum, keyword, mainEntityType);
                orQFilterList.add(qFilter);
            } catch (Exception exception) {
                LOGGER.warn("transQFilter fieldAlias:{},stdValue:{},exception:{}", fieldAlias, keyword, exception.getMessage());
            }
        }
        // Every field failed to convert, so this entity contributes nothing.
        if (orQFilterList.size() == 0) {
            return null;
        }
        // A new transfer and storage instance is created on each call; no state is shared between
        // calls.
        EsFilterFieldTransfer esFilterFieldTransfer = new EsFilterFieldTransfer();
        List<QueryBuilder> queryBuilders = new ArrayList<>();
        BaseEsStorage esStorage = new SmartSearchEsEsStorage();
        for (QFilter qFilter : orQFilterList) {
            EsFilterField esFilterField = esFilterFieldTransfer.qFilterToEsFilter(complexObjContext, qFilter);
            QueryBuilder queryBuilder = esStorage.buidNestQueryBuilder(esFilterField);
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }
        BoolQueryBuilder entityQueryBuilder;
        // Empty when the storage built no query for any filter.
        if (queryBuilders.size() == 0) {
            return null;
        }
        // Even a single query is wrapped in a bool should, so callers always receive a bool query
        // from this method.
        if (queryBuilders.size() == 1) {
            entityQueryBuilder = QueryBuilders.boolQuery().should(queryBuilders.get(0));
        } else {
            entityQueryBuilder = QueryBuilders.boolQuery();
            for (QueryBuilder singleBuilder : queryBuilders) {
                entityQueryBuilder.should(singleBuilder);
            }
        }
        return entityQueryBuilder;
    }

    /**
     * Same flow as the GPT variant above, but the operator string and the untyped value come
     * directly from a QFilter.
     */
    private static QueryBuilder genMultiFieldFilterBuilder(HRComplexObjContext complexObjContext, String allFieldAlias, String cp, Object filterVal, String entityAlias, MainEntityType mainEntityType) {
        String entityFieldPrex = entityAlias + ".";
        String[] fields = allFieldAlias.split(",");
        List<QFilter> orQFilterList = new ArrayList<>(10);
        for (String fieldAlias : fields) {
            try {
                String fullFieldStr = fieldAlias;
                if (fullFieldStr.startsWith(entityFieldPrex)) {
                    fullFieldStr = fullFieldStr.substring(entityFieldPrex.length());
                }
                // The alias prefix was stripped only for the entity type lookup; the filter is
                // built on the alias-prefixed field.
                QFilter qFilter = gptFilterTransQFilter(fullFieldStr, fieldAlias, cp, filterVal, mainEntityType);
                orQFilterList.add(qFilter);
            } catch (Exception exception) {
                LOGGER.warn("transQFilter fieldAlias:{},stdValue:{},exception:{}", fieldAlias, filterVal, exception.getMessage());
            }
        }
        if (orQFilterList.size() == 0) {
            return null;
        }
        EsFilterFieldTransfer esFilterFieldTransfer = new EsFilterFieldTransfer();
        List<QueryBuilder> queryBuilders = new ArrayList<>();
        BaseEsStorage esStorage = new SmartSearchEsEsStorage();
        for (QFilter qFilter : orQFilterList) {
            EsFilterField esFilterField = esFilterFieldTransfer.qFilterToEsFilter(complexObjContext, qFilter);
            QueryBuilder queryBuilder = esStorage.buidNestQueryBuilder(esFilterField);
            if (null != queryBuilder) {
                queryBuilders.add(queryBuilder);
            }
        }
        BoolQueryBuilder entityQueryBuilder;
        if (queryBuilders.size() == 0) {
            return null;
        }
        if (queryBuilders.size() == 1) {
            entityQueryBuilder = QueryBuilders.boolQuery().should(queryBuilders.get(0));
        } else {
            entityQueryBuilder = QueryBuilders.boolQuery();
            for (QueryBuilder singleBuilder : queryBuilders) {
                entityQueryBuilder.should(singleBuilder);
            }
        }
        return entityQueryBuilder;
    }

    /**
     * A multi_match without a field list searches the index's default fields, so the value can hit
     * any indexed text of the document. MATCH_PHRASE switches it to phrase type; every other
     * search type, including TERMS and WILDCARD, keeps the default best_fields type.
     */
    private static QueryBuilder genFullEntitySearchBuilder(String stdValue, ESSearchTypeEnum searchType, String nestPath) {
        MultiMatchQueryBuilder multiMatchQuery = QueryBuilders.multiMatchQuery(stdValue);
        if (ESSearchTypeEnum.MATCH_PHRASE == searchType) {
            multiMatchQuery.type(MultiMatchQueryBuilder.Type.PHRASE);
        }
        QueryBuilder queryBuilder;
        //子实体类
        if (HRStringUtils.isEmpty(nestPath)) {
            queryBuilder = multiMatchQuery;
        } else {
            // A joined entity's fields sit under its nested path, and ScoreMode.Max scores a
            // document by its best-matching nested object.
            queryBuilder = QueryBuilders.nestedQuery(nestPath, multiMatchQuery, ScoreMode.Max);
        }
        return queryBuilder;
    }

    /**
     * With several fields, one multi_match covers them all; with one field, a query specific to
     * the search type is built. For example, alias "job" with fields "job.name,job.code" and
     * nested path "job" strips to "name" and "code" for lookup. genMultiMatchQueryBuilder then
     * prefixes them back with "job", and the result is wrapped in nested("job").
     */
    private static QueryBuilder genMultiFieldSearchBuilder(ESSearchTypeEnum searchType, String searchKey, String entityAlias, MainEntityType mainEntityType, String nestPath, String fieldAliasStr) {
        String entityFieldPrex = entityAlias + ".";
        String[] fields = fieldAliasStr.split(",");
        QueryBuilder queryBuilder;
        //配置了多个字段时使用 multi_match 查询
        if (fields.length > 1) {
            String[] fieldsArrCopy = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String fieldName = fields[i];
                if (fieldName.startsWith(entityFieldPrex)) {
                    fieldName = fieldName.substring(entityFieldPrex.length());
                }
                fieldsArrCopy[i] = fieldName;
            }
            // The nested path is passed as the parent path, so field names and entry paths are
            // rebuilt under it.
            queryBuilder = genMultiMatchQueryBuilder(mainEntityType, fieldsArrCopy, searchKey, searchType, nestPath);
            //包含子实体类 使用Nested 内嵌查询
            queryBuilder = buildNestQuery(queryBuilder, nestPath);
        } else {
            // The single-field case builds a match, match_phrase, term or wildcard query according
            // to the search type.
            BoolQueryBuilder entityQueryBuilder = null;
            //依次检索字段 ,单个字段查询语句使用should
            for (String fieldName : fields) {
                String fullFieldStr = fieldName;
                if (fullFieldStr.startsWith(entityFieldPrex)) {
                    fullFieldStr = fullFieldStr.substring(entityFieldPrex.length());
                }
                // The unprefixed name is used for the property lookup, while the original
                // alias-prefixed name becomes the Elasticsearch field.
                QueryBuilder singleFieldQueryBuilder = genSingleEntityQueryBuilder(mainEntityType, fullFieldStr, fieldName, searchType, searchKey, nestPath);
                if (singleFieldQueryBuilder != null) {
                    if (entityQueryBuilder == null) {
                        entityQueryBuilder = QueryBuilders.boolQuery();
                    }
                    entityQueryBuilder.should(singleFieldQueryBuilder);
                }
            }
            // If no field produced a query, entityQueryBuilder is null, and buildNestQuery passes
            // that null through.
            queryBuilder = buildNestQuery(entityQueryBuilder, nestPath);
        }
        return queryBuilder;
    }


    /**
     * 生成 Match/Match-Phrase 类型查询
     * es 在操作数组字段时无法获取正确的数组路径所以，单次查询同一数组下的字段请使用此方法
     */
    public static QueryBuilder genMultiMatchQueryBuilder(MainEntityType mainEntityType, String[] fullFieldArr, String searchKey, ESSearchTypeEnum searchType, String parentPath) {
        //非分录字段
        Set<String> queryFieldSet = new HashSet<>(10);
        // Keyed by full entry path; each entry's fields must be queried inside their own nested
        // query, because a single multi_match cannot reach fields across separate nested paths.
        Map<String, Set<String>> nestFieldMap = new HashMap<>(16);
        for (String fullFieldStr : fullFieldArr) {
            String fieldAlias = fullFieldStr;
            if (HRStringUtils.isNotEmpty(parentPath)) {
                fieldAlias = parentPath + '.' + fullFieldStr;
            }
            //获取字段,此处可能为标签
            if (LabelFieldUtil.isLabelField(fieldAlias)) {
                // Label fields are searched on their keyword subfield and are never grouped under
                // an entry.
                fieldAlias = fieldAlias + ".labelValues.keyword";
                // 判断字段
            } else {
                IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(mainEntityType, fullFieldStr);
                if (fieldProperty == null) {
                    LOGGER.warn("fullFieldStr:{} entityType is null", fullFieldStr);
                    continue;
                }
                // Multilingual fields are redirected to their per-language subfield, numeric and
                // boolean fields are dropped, and entry fields report their entry name as the
                // path.
                Tuple2<String, String> esFieldAndPath = getEsFullFieldStr(fieldAlias, fieldProperty);
                if (esFieldAndPath == null || HRStringUtils.isEmpty(esFieldAndPath.t1)) {
                    continue;
                }
                fieldAlias = esFieldAndPath.t1;
                String entryPath = esFieldAndPath.t2;
                if (HRStringUtils.isNotEmpty(entryPath)) {
                    // The entry path is relative to the entity, so a parent nested path is put in
                    // front to form the full nested path.
                    if (HRStringUtils.isNotEmpty(parentPath)) {
                        entryPath = parentPath + '.' + entryPath;
                    }
                    Set<String> fieldSet = nestFieldMap.get(entryPath);
                    if (fieldSet == null) {
                        fieldSet = new HashSet<>(10);
                    }
                    fieldSet.add(fieldAlias);
                    // Fields of the same entry path accumulate in one set and later share one
                    // nested multi_match.
                    nestFieldMap.put(entryPath, fieldSet);
                    continue;
                }
            }
            queryFieldSet.add(fieldAlias);
        }
        // Null when every field was unknown or of an excluded type.
        if (queryFieldSet.isEmpty() && nestFieldMap.isEmpty()) {
            return null;
        }
        MultiMatchQueryBuilder multiMatchQuery = null;
        if (!queryFieldSet.isEmpty()) {
            multiMatchQuery = QueryBuilders.multiMatchQuery(searchKey, queryFieldSet.toArray(new String[0]));
            if (ESSearchTypeEnum.MATCH_PHRASE == searchType) {
                multiMatchQuery.type(MultiMatchQueryBuilder.Type.PHRASE);
            }
        }
        // When entry fields exist, the result becomes a bool with one should clause for the plain
        // fields and one nested multi_match per entry path, so matching any of them is enough.
        if (!nestFieldMap.isEmpty()) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            if (multiMatchQuery != null) {
                boolQueryBuilder.should(multiMatchQuery);
            }

            // HashMap iteration order decides the order of the should clauses, which does not
            // change which documents match.
            nestFieldMap.forEach((path, fieldSet) -> {
                MultiMatchQueryBuilder entryQueryBuilder =
                        QueryBuilders.multiMatchQuery(searchKey, fieldSet.toArray(new String[0]));
                if (ESSearchTypeEnum.MATCH_PHRASE == searchType) {
                    entryQueryBuilder.type(MultiMatchQueryBuilder.Type.PHRASE);
                }
                boolQueryBuilder.should(QueryBuilders.nestedQuery(path, entryQueryBuilder, ScoreMode.Max));
            });
            return boolQueryBuilder;
        }
        // Reached only when no entry fields were found.
        return multiMatchQuery;
    }


    /**
     * 按检索类型生成单字段查询
     *
     * @param searchKey
     * @return
     */
    public static QueryBuilder genSingleEntityQueryBuilder(MainEntityType mainEntityType, String fullFieldStr, String fieldAlias, ESSearchTypeEnum searchType, String searchKey, String parentPath) {
        //获取字段,此处可能为标签
        if (LabelFieldUtil.isLabelField(fieldAlias)) {
            // Label fields skip the property lookup. Here they use ".labelValues";
            // buildQueryBuilderBase adds ".keyword" for TERMS and WILDCARD.
            fieldAlias = fieldAlias + ".labelValues";
        } else {
            IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(mainEntityType, fullFieldStr);
            // A null property comes back as null from getEsFullFieldStr, so unknown fields end in
            // the null return below.
            Tuple2<String, String> esFieldAndPath = getEsFullFieldStr(fieldAlias, fieldProperty);
            if (esFieldAndPath == null || HRStringUtils.isEmpty(esFieldAndPath.t1)) {
                return null;
            }
            fieldAlias = esFieldAndPath.t1;
            String entryPath = esFieldAndPath.t2;
            if (HRStringUtils.isNotEmpty(entryPath)) {
                if (HRStringUtils.isNotEmpty(parentPath)) {
                    entryPath = parentPath + '.' + entryPath;
                }
                // Can be null for a search type that buildQueryBuilderBase does not handle.
                QueryBuilder queryBuilder = buildQueryBuilderBase(fieldAlias, searchType, searchKey);
                if (queryBuilder == null) {
                    return null;
                }
                // An entry field lives inside its own nested objects, so its query must run under
                // the entry path.
                return QueryBuilders.nestedQuery(entryPath, queryBuilder, ScoreMode.Max);
            }
        }
        // 基础查询语句
        return buildQueryBuilderBase(fieldAlias, searchType, searchKey);
    }

    /**
     * 确认 字段类型 并转化AI传递过来的ST字符串
     *
     * @param stdValue
     * @param fieldProperty
     * @return
     */
    private static Object transStdValue(Object stdValue, IDataEntityProperty fieldProperty) {
        // The property type must equal one of the listed classes exactly. ILocaleString properties
        // are converted as plain strings, and any other type passes the value through unchanged.
        Class<?> propertyType = fieldProperty.getPropertyType();
        if (propertyType.equals(BigDecimal.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.BIGDECIMAL, stdValue);
        } else if (propertyType.equals(Integer.class) || propertyType.equals(int.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.INTEGER, stdValue);
        } else if (propertyType.equals(Long.class) || propertyType.equals(long.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.LONG, stdValue);
        } else if (propertyType.equals(String.class) || propertyType.equals(ILocaleString.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.STRING, stdValue);
        } else if (propertyType.equals(Boolean.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.BOOLEAN, stdValue);
        } else if (propertyType.equals(Date.class)) {
            return DataTypeConvertUtil.toConvert(DataTypeEnum.DATETIME, stdValue);
        }
        return stdValue;
    }

    /**
     * 获取字段、路径
     *
     * @param fullFieldStr
     * @param fieldProperty
     * @return
     */
    private static Tuple2<String, String> getEsFullFieldStr(String fullFieldStr, IDataEntityProperty fieldProperty) {
        // Returns the Elasticsearch field name (t1) together with the nested entry path (t2),
        // where t2 is null for a field outside an entry. A null result means the field cannot be
        // searched as text.
        if (fieldProperty == null) {
            return null;
        }
        if (fieldProperty instanceof MuliLangTextProp) {
            // For example, a multilingual "name" becomes "name_l." followed by the enum name of
            // the current request's language, so only the user's language is searched.
            String langStr = RequestContext.get().getLang().name();
            fullFieldStr = fullFieldStr + "_l." + langStr;
        } else if (fieldProperty instanceof DecimalProp
                || fieldProperty instanceof BooleanProp
                || fieldProperty instanceof LongProp) {
            // 数字及布尔类型不参与检索
            return null;
        } else if (fieldProperty instanceof EntryProp) {
            EntryType entryType = (EntryType) ((EntryProp) fieldProperty).getItemType();
            String entryName = fieldProperty.getName();
            //单据字段添加分录路径
            int index = fullFieldStr.indexOf(entryName + ".");
            if (index < 0) {
                return null;
            }
            // String.replace removes every occurrence of "entryName.", not only the leading one.
            String entryField = fullFieldStr.substring(index).replace(entryName + ".", "");
            IDataEntityProperty property = entryType.findProperty(entryField);
            // The recursion receives the full field string, so a plain entry field keeps the full
            // name, and a multilingual one gets the language suffix appended to it.
            Tuple2<String, String> entryFieldAndPath = getEsFullFieldStr(fullFieldStr, property);
            if (entryFieldAndPath == null) {
                return null;
            }
            // Any path from the recursion is dropped, and the path is this entry's name. For
            // example, the result is ("job.entries.title", "entries").
            return new Tuple2<>(entryFieldAndPath.t1, entryName);
        }
        // Any other property type is searched under its name as given, with no nested path.
        return new Tuple2<>(fullFieldStr, null);
    }

    /**
     * 判断路径 是否需要加嵌套属性
     *
     * @param queryBuilder
     * @param path
     * @return
     */
    public static QueryBuilder buildNestQuery(QueryBuilder queryBuilder, String path) {
        // A blank path or a null query is returned unchanged, so this is safe to call on
        // main-entity fields and on empty results.
        if (StringUtils.isNotBlank(path) && null != queryBuilder) {
            queryBuilder = QueryBuilders.nestedQuery(path, queryBuilder, ScoreMode.Max);
        }
        return queryBuilder;
    }


    /**
     * 拼接基础查询语句
     *
     * @param fieldStr
     * @param searchType
     * @param searchKey
     * @return
     */
    private static QueryBuilder buildQueryBuilderBase(String fieldStr, ESSearchTypeEnum searchType, String searchKey) {
        // MATCH and MATCH_PHRASE search the analysed field. TERMS and WILDCARD need the unanalysed
        // keyword subfield, so ".keyword" is appended unless the field already ends with it. Any
        // other search type yields null.
        QueryBuilder queryBuilder = null;
        if (ESSearchTypeEnum.MATCH == searchType) {
            queryBuilder = QueryBuilders.matchQuery(fieldStr, searchKey);
        } else if (ESSearchTypeEnum.MATCH_PHRASE == searchType) {
            queryBuilder = QueryBuilders.matchPhraseQuery(fieldStr, searchKey);
        } else if (ESSearchTypeEnum.TERMS == searchType) {
            if (!fieldStr.endsWith(".keyword")) {
                fieldStr += ".keyword";
            }
            queryBuilder = QueryBuilders.termQuery(fieldStr, searchKey);
        } else if (ESSearchTypeEnum.WILDCARD == searchType) {
            if (!fieldStr.endsWith(".keyword")) {
                fieldStr += ".keyword";
            }
            // The key is wrapped in wildcards on both sides; for example, "dev" on "name" becomes
            // wildcard("name.keyword", "*dev*"), which matches the key anywhere in the value.
            queryBuilder = QueryBuilders.wildcardQuery(fieldStr, "*" + searchKey + "*");
        }
        return queryBuilder;
    }

}
