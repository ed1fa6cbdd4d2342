/*
 * Turns entity data for a search object into Elasticsearch documents and writes them. In a full
 * sync, every main-entity id is read, the ids are split into batches, and each batch is rebuilt
 * into documents saved under the sync record; the index alias is switched only at the end. In a
 * delta sync, the main-entity ids touched by a change are worked out first; those still loadable
 * are rebuilt and saved, and the rest are deleted from the live index. Both paths share
 * buildBatchValues, which loads data and labels and flattens each main row into EsPropertyValue
 * lists through addFieldValues, addEntryValues and getPathValue. The class keeps no mutable state.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.ContextParseService;
import kd.hrmp.hrss.business.domain.search.service.common.FieldParseUtil;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LangUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.hrmp.hrss.business.domain.search.service.query.SearchObjQueryService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * 搜索对象数据同步接收方: 把实体数据组织成搜索对象的索引文档并写入ES
 * 全量同步: 按批加载主实体数据写入同步记录的新索引, 完成后把别名切到新索引
 * 增量同步: 找出变更行影响的主实体数据, 重新加载后写入(已不存在的则删除)
 */
public class SearchObjDataTransService {

    private static final Log LOGGER = LogFactory.getLog(SearchObjDataTransService.class);

    /**
     * 一次ES查询最多取回的受影响主实体数
     */
    private static final int MAX_AFFECTED_QUERY_SIZE = 10000;

    private static final String FIELD_ID = "id";

    /**
     * Serves both as a property-name suffix and as a key looked up in locale maps; when that key
     * is absent, getLocaleValue falls back to the current-language text.
     */
    private static final String GLANG = "GLang";

    /**
     * Holds the raw stored value next to the display value, so combo, date and time fields can be
     * matched on what is stored rather than on what is shown.
     */
    private static final String STORE_VALUE_SUFFIX = "_store_value4es";

    /**
     * The prefix "_l." plus a language number or GLang gives a per-language property name, e.g.
     * field name with language X becomes name_l.X.
     */
    private static final String MUL_LANG_SUFFIX = "_l.";

    /**
     * Gets the labelValues texts of every label in the document, including those inside
     * related-entity rows; it is added last so that it sees all of them.
     */
    private static final String ALL_LABEL_VAL_TXT = "all_label_val_txt";

    private SearchObjDataTransService() {
    }

    /**
     * 全量同步: 取搜索对象正在同步的记录, 按批(SystemParamUtil.getBatchSize)加载主实体数据并写入该记录的索引,
     * 累计同步条数; 全部写完后别名指向新索引, 记录与方案置为完成。失败时记录异常并抛出。
     *
     * @param searchObjNumber 搜索对象编码(DTS映射规则 hrsearchobjmapping#searchObjNumber= 后的部分)
     */
    public static void fullSyncData(String searchObjNumber) {
        // Used only to work out the cost logged when the sync finishes.
        long startTime = System.currentTimeMillis();
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        Long synRecordId = SearchObjSyncConfService.queryAndStartSync(searchObjId);
        // A null record id means nothing is waiting to sync, so the method returns before touching
        // Elasticsearch and records no exception.
        if (synRecordId == null) {
            LOGGER.warn("SO_DTS_FULL no running sync record, searchObjNumber:{}", searchObjNumber);
            return;
        }
        LOGGER.info("SO_DTS_FULL start, searchObjNumber:{}, synRecordId:{}", searchObjNumber, synRecordId);
        try {
            HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
            IEsOperateService esOperateService = new SearchObjEsOperateService();
            // Loads every id into memory at once. With 2,500 ids and a batch size of 1,000, the
            // partitions are 1,000, 1,000 and 500.
            List<Object> mainIds = queryAllMainIds(context.getEntityNumber());
            int batchSize = SystemParamUtil.getBatchSize();
            int total = 0;
            for (List<Object> batchIds : Lists.partition(mainIds, batchSize)) {
                // Lists.partition yields views of mainIds, so each batch is copied into its own
                // list before loading.
                Map<String, EsBatchValue> batchValueMap = buildBatchValues(searchObjId, context, new ArrayList<>(batchIds));
                List<EsBatchValue> batchValues = new ArrayList<>(batchValueMap.values());
                esOperateService.batchSave(searchObjId, synRecordId, batchValues);
                // Progress is added after each save, using the number of documents actually built;
                // this can be lower than the batch size when rows are filtered out or missing.
                SearchObjSyncConfService.addSyncDataCount(synRecordId, batchValues.size());
                total += batchValues.size();
                LOGGER.info("SO_DTS_FULL batch saved, searchObjNumber:{}, batch:{}, saved:{}", searchObjNumber, batchIds.size(), batchValues.size());
            }
            // 别名切换成功后才把记录置为完成, 切换失败时记录仍在同步中, 可由下面的异常处理记为异常
            esOperateService.resetEsIndexAlias(searchObjId, synRecordId);
            // The record must be marked finished first, because that call returns the scheme id
            // whose status is updated next.
            Object syncSchemeId = SearchObjSyncConfService.upRecordFinishGetScheme(synRecordId);
            SearchObjSyncConfService.upSchemeStatus(syncSchemeId);
            LOGGER.info("SO_DTS_FULL finish, searchObjNumber:{}, total:{}, cost:{} ms", searchObjNumber, total,
                    System.currentTimeMillis() - startTime);
        } catch (RuntimeException exception) {
            LOGGER.error("SO_DTS_FULL exception, searchObjNumber:" + searchObjNumber, exception);
            // Falls back to the class name so the record always gets a non-null error text. The
            // exception is then rethrown so the caller still sees the failure.
            String errorMsg = exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
            SearchObjSyncConfService.syncException(synRecordId, errorMsg);
            throw exception;
        }
    }

    /**
     * 增量同步: 实体数据变更后更新搜索对象的索引。
     * 变更实体为主实体时受影响的就是这些数据; 为关联实体时, 按当前关联关系查出引用这些数据的主实体,
     * 并从索引中查出之前引用它们的主实体。受影响的主实体重新加载后写入, 已不存在(或不再满足数据过滤)的从索引删除。
     * 写入生效中的索引(别名), 有正在进行的全量同步时同时写入其新索引。
     *
     * @param searchObjNumber 搜索对象编码
     * @param entityNumber    变更的实体编码
     * @param changeType      变更类型 {@link kd.hrmp.hrss.common.enums.EnumDataChangeType#getType()}
     * @param businessIds     变更数据的主键
     */
    public static void deltaUpdateDate(String searchObjNumber, String entityNumber, String changeType, List<?> businessIds) {
        // A null or empty id list means there is nothing to do.
        if (CollectionUtils.isEmpty(businessIds)) {
            return;
        }
        LOGGER.info("SO_DTS_DELTA searchObjNumber:{}, entityNumber:{}, changeType:{}, idSize:{}", searchObjNumber, entityNumber,
                changeType, businessIds.size());
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        IEsOperateService esOperateService = new SearchObjEsOperateService();
        // Boolean.TRUE.equals treats a null answer the same as "no valid index".
        boolean existsIndex = Boolean.TRUE.equals(esOperateService.existsValidIndex(searchObjId));
        Long syncingRecordId = SearchObjSyncConfService.querySyncIngData(searchObjNumber);
        // With neither a live index nor a full sync in progress, no index can receive documents.
        if (!existsIndex && syncingRecordId == null) {
            LOGGER.info("SO_DTS_DELTA no index to update, searchObjNumber:{}", searchObjNumber);
            return;
        }
        HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
        // existsIndex is passed along so the Elasticsearch lookup of earlier references runs only
        // when a live index exists.
        List<Object> mainIds = queryAffectedMainIds(searchObjId, context, entityNumber, businessIds, existsIndex, esOperateService);
        if (mainIds.isEmpty()) {
            return;
        }
        for (List<Object> batchIds : Lists.partition(mainIds, SystemParamUtil.getBatchSize())) {
            Map<String, EsBatchValue> batchValueMap = buildBatchValues(searchObjId, context, new ArrayList<>(batchIds));
            List<EsBatchValue> batchValues = new ArrayList<>(batchValueMap.values());
            // Map keys are String.valueOf of the primary key, so a Long id 5 is matched against
            // "5". Ids the loader did not return are treated as removed.
            List<Object> removedIds = batchIds.stream().filter(id -> !batchValueMap.containsKey(String.valueOf(id)))
                    .collect(Collectors.toList());
            // The live index gets both the rebuilt documents and the deletions. The index of the
            // running full sync gets the rebuilt documents through its record id.
            if (existsIndex) {
                esOperateService.batchSave(searchObjId, null, batchValues);
                esOperateService.deleteDataByMainEntityId(searchObjId, removedIds);
            }
            if (syncingRecordId != null) {
                esOperateService.batchSave(searchObjId, syncingRecordId, batchValues);
            }
            LOGGER.info("SO_DTS_DELTA searchObjNumber:{}, saved:{}, removed:{}", searchObjNumber, batchValues.size(), removedIds.size());
        }
    }

    /**
     * 主实体的全部主键, 按主键排序; 数据过滤在加载每批数据时进行
     */
    private static List<Object> queryAllMainIds(String mainEntityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(mainEntityNumber);
        // Only the id is selected, with no filter, ordered by id; data filtering happens later
        // when each batch is loaded.
        DynamicObject[] mainDyos = serviceHelper.query(FIELD_ID, new QFilter[0], FIELD_ID);
        List<Object> mainIds = new ArrayList<>(mainDyos.length);
        for (DynamicObject mainDyo : mainDyos) {
            mainIds.add(mainDyo.getPkValue());
        }
        return mainIds;
    }

    /**
     * 变更数据影响到的主实体主键(去重, 与主实体主键类型一致)
     */
    private static List<Object> queryAffectedMainIds(Long searchObjId, HRComplexObjContext context, String entityNumber,
                                                     List<?> businessIds, boolean existsIndex, IEsOperateService esOperateService) {
        // Removes duplicates and keeps the order in which ids were first found, so batches follow
        // discovery order.
        Set<Object> mainIds = new LinkedHashSet<>(businessIds.size());
        // The same entity may also appear as a related entity, so the relation loop still runs
        // after this.
        if (HRStringUtils.equals(entityNumber, context.getEntityNumber())) {
            mainIds.addAll(businessIds);
        }
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            if (!HRStringUtils.equals(entityNumber, joinRelation.getRelEntityNumber())) {
                continue;
            }
            String relEntityAlias = joinRelation.getRelEntityAlias();
            // 按当前数据: 关联到这些数据的主实体
            QFilter relFilter = new QFilter(relEntityAlias + "." + FIELD_ID, "in", businessIds);
            List<QFilter> qFilterList = new ArrayList<>(1);
            qFilterList.add(relFilter);
            // The filter is both handed to optimizeRelEntity and set on the returned context, and
            // the join relation list is made non-null before querying.
            HRComplexObjContext idQueryContext = ContextParseService.optimizeRelEntity(context, qFilterList);
            idQueryContext.setQfilterList(qFilterList);
            if (idQueryContext.getJoinRelationList() == null) {
                idQueryContext.setJoinRelationList(new ArrayList<>(0));
            }
            mainIds.addAll(SearchObjQueryService.queryFieldValues(idQueryContext));
            // 按索引: 之前关联了这些数据的主实体(数据被删除或改为关联其他主实体时)
            if (existsIndex) {
                // The nested terms query finds documents that still reference the changed ids in
                // the index. ignoreUnmapped(true) makes an index without this nested path match
                // nothing instead of failing.
                QueryBuilder queryBuilder = QueryBuilders.nestedQuery(relEntityAlias,
                        QueryBuilders.termsQuery(relEntityAlias + "." + FIELD_ID, businessIds), ScoreMode.None).ignoreUnmapped(true);
                // Only the id source field is fetched, from offset 0, with at most
                // MAX_AFFECTED_QUERY_SIZE hits per relation.
                SearchResponse searchResponse = esOperateService.search(searchObjId, Collections.singletonList(FIELD_ID), queryBuilder,
                        "", "", null, 0, MAX_AFFECTED_QUERY_SIZE);
                for (SearchHit hit : searchResponse.getHits().getHits()) {
                    Object mainId = hit.getSourceAsMap().get(FIELD_ID);
                    if (mainId != null) {
                        mainIds.add(mainId);
                    }
                }
            }
        }
        // Ids from the business list, the database and the index source may differ in type. For
        // example, an Integer 123 from a hit and a Long 123 both become Long 123, and this second
        // set merges them.
        boolean stringPk = EntityMetadataCache.getDataEntityType(context.getEntityNumber()).getPrimaryKey().getPropertyType() == String.class;
        Set<Object> typedMainIds = new LinkedHashSet<>(mainIds.size());
        for (Object mainId : mainIds) {
            // With a numeric key, a non-numeric id causes Long.valueOf to throw
            // NumberFormatException.
            typedMainIds.add(stringPk ? String.valueOf(mainId) : Long.valueOf(String.valueOf(mainId)));
        }
        return new ArrayList<>(typedMainIds);
    }

    /**
     * 加载一批主实体的全部数据并组织为索引文档, 结构与 SearchObjEsOperateService.createMapping 建立的索引一致:
     * 主实体字段在第一层, 每个关联实体一个以别名命名的nested节点, 分录为nested节点, 多语言与下拉字段带 _l.语言,
     * 下拉、日期、时间字段带 _store_value4es, 标签字段及 all_label_keys 来自标签服务, all_label_val_txt 汇总全部标签值。
     *
     * @return 主实体主键字符串 -> 文档; 被数据过滤排除或已不存在的主实体不在其中
     */
    private static Map<String, EsBatchValue> buildBatchValues(Long searchObjId, HRComplexObjContext context, List<Object> idList) {
        Map<String, EsBatchValue> batchValueMap = new HashMap<>(idList.size());
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        Map<String, Set<String>> allNeedQueryFieldMap = ContextParseService.getAllNeedQueryFieldMap(context, mainEntityTypeUtil);
        // Filled by the loader as an output parameter and keyed by main entity number or relation
        // alias, matching the lookups below.
        Map<String, LabelLoadBo> labelLoadBoMap = new HashMap<>(16);
        Map<String, Map<String, DynamicObject[]>> idEntityDataMap = EntityDataLoadService.loadSearchObjAllEntityDataMap(context,
                allNeedQueryFieldMap, idList, labelLoadBoMap, searchObjId);
        // An empty result returns an empty map; in a delta sync this makes every id in the batch
        // count as removed.
        if (idEntityDataMap == null || idEntityDataMap.isEmpty()) {
            return batchValueMap;
        }

        // 与建索引时相同的字段划分
        Set<String> mainProps = new HashSet<>(16);
        Set<String> nestProps = new HashSet<>(16);
        SearchObjContextParseService.parseSelectField(context, mainProps, nestProps);
        // Fields that belong to nested nodes are removed, so only first-level main-entity fields
        // stay in mainProps.
        mainProps.removeAll(nestProps);
        SearchObjEsOperateService esOperateService = new SearchObjEsOperateService();
        String mainEntityNumber = context.getEntityNumber();
        DynamicObjectType mainEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
        Map<String, List<String>> relEntityFieldMap = new HashMap<>(16);
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            // Field lists are computed once per relation alias for the whole batch instead of once
            // per document.
            relEntityFieldMap.put(joinRelation.getRelEntityAlias(), esOperateService.filterPropertys(nestProps, joinRelation.getRelEntityAlias()));
        }

        for (Map.Entry<String, Map<String, DynamicObject[]>> entry : idEntityDataMap.entrySet()) {
            Map<String, DynamicObject[]> entityDataMap = entry.getValue();
            DynamicObject[] mainDyoArr = entityDataMap.get(mainEntityNumber);
            // Only the first main row is used. A missing row leaves that id out of the map, so a
            // delta sync deletes it.
            DynamicObject mainDyo = mainDyoArr == null || mainDyoArr.length == 0 ? null : mainDyoArr[0];
            if (mainDyo == null) {
                continue;
            }
            List<EsPropertyValue> docValues = new ArrayList<>(mainProps.size() + 16);
            for (String field : mainProps) {
                addFieldValues(mainEntityType, field, mainDyo, docValues, mainEntityTypeUtil);
            }
            docValues.addAll(getLabelValues(labelLoadBoMap.get(mainEntityNumber), mainDyo.getPkValue()));

            for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                List<String> relFields = relEntityFieldMap.get(relEntityAlias);
                // 无字段的关联实体在索引中没有节点
                if (relFields.isEmpty()) {
                    continue;
                }
                DynamicObjectType relEntityType = mainEntityTypeUtil.getMainEntityType(joinRelation.getRelEntityNumber());
                // 没有关联数据时也写入节点(值为空), 使增量更新清掉原有的关联数据
                EsPropertyValue relNestValue = new EsPropertyValue(relEntityAlias, EsDataType.NESTED, null);
                // Related rows are keyed by alias, not by entity number, so two relations to the
                // same entity stay separate.
                DynamicObject[] relDyoArr = entityDataMap.get(relEntityAlias);
                if (relDyoArr != null) {
                    for (DynamicObject relDyo : relDyoArr) {
                        if (relDyo == null) {
                            continue;
                        }
                        List<EsPropertyValue> rowValues = new ArrayList<>(relFields.size() + 16);
                        for (String field : relFields) {
                            addFieldValues(relEntityType, field, relDyo, rowValues, mainEntityTypeUtil);
                        }
                        rowValues.addAll(getLabelValues(labelLoadBoMap.get(relEntityAlias), relDyo.getPkValue()));
                        // Each related row becomes one list inside the nested node's nests.
                        relNestValue.nests.add(rowValues);
                    }
                }
                docValues.add(relNestValue);
            }
            // Added after all other properties, so label values from nested rows are already there
            // to collect.
            docValues.add(new EsPropertyValue(ALL_LABEL_VAL_TXT, collectLabelValueTexts(docValues)));

            Object mainPk = mainDyo.getPkValue();
            // A string primary key must be numeric to become the Long document id; for example, pk
            // "1001" gives id 1001L and map key "1001".
            Long docId = mainPk instanceof Number ? ((Number) mainPk).longValue() : Long.valueOf(String.valueOf(mainPk));
            batchValueMap.put(String.valueOf(mainPk), new EsBatchValue(docId, docValues.toArray(new EsPropertyValue[0])));
        }
        return batchValueMap;
    }

    /**
     * 一个字段的索引值, 与 SearchObjEsOperateService.buildProperty 建立的映射一一对应
     *
     * @param entityType 字段所属实体(或分录)
     * @param field      字段, 同时是索引中的属性名
     * @param dyo        数据
     */
    private static void addFieldValues(DynamicObjectType entityType, String field, DynamicObject dyo, List<EsPropertyValue> values,
                                       MainEntityTypeUtil mainEntityTypeUtil) {
        // The entity name prefix is removed from the field to form the data path, e.g. field
        // x.name on entity x reads path name. Entry properties are checked before the null check.
        IDataEntityProperty property = FieldParseUtil.getFieldProperty(entityType, field, mainEntityTypeUtil);
        String entityPrefix = entityType.getName() + ".";
        String path = field.startsWith(entityPrefix) ? field.substring(entityPrefix.length()) : field;
        if (property instanceof EntryProp) {
            addEntryValues((EntryProp) property, path, dyo, values, mainEntityTypeUtil);
            return;
        }
        if (property == null) {
            return;
        }
        // Dotted paths are walked step by step, so the value may be a referenced id or a list when
        // the path passes through a collection.
        Object value = getPathValue(dyo, path.split("\\."), 0);
        // Multi-language text gives one property per enabled language, one for GLang, and the bare
        // field holding the current-language text.
        if (property instanceof MuliLangTextProp) {
            for (String langNum : LangUtil.getEnableLangNums()) {
                values.add(newPropertyValue(field + MUL_LANG_SUFFIX + langNum, getLocaleValue(value, langNum)));
            }
            values.add(newPropertyValue(field + MUL_LANG_SUFFIX + GLANG, getLocaleValue(value, GLANG)));
            values.add(newPropertyValue(field, getLocaleValue(value, null)));
        } else if (property instanceof ComboProp) {
            // A combo field gives names per language and for GLang, the raw value under the store
            // suffix, and the bare field with current-language names.
            List<ValueMapItem> comboItems = getComboItems((ComboProp) property, value);
            for (String langNum : LangUtil.getEnableLangNums()) {
                values.add(newPropertyValue(field + MUL_LANG_SUFFIX + langNum, getComboNames(comboItems, langNum)));
            }
            values.add(newPropertyValue(field + MUL_LANG_SUFFIX + GLANG, getComboNames(comboItems, GLANG)));
            values.add(newPropertyValue(field + STORE_VALUE_SUFFIX, value));
            values.add(newPropertyValue(field, getComboNames(comboItems, null)));
        } else if (property instanceof DateTimeProp || property instanceof TimeProp) {
            // Date and time fields are written twice with the same raw value; getEsDataType types
            // a Date as DATE.
            values.add(newPropertyValue(field + STORE_VALUE_SUFFIX, value));
            values.add(newPropertyValue(field, value));
        } else {
            // Any other locale string is flattened to its current-language text.
            values.add(newPropertyValue(field, value instanceof ILocaleString ? getLocaleValue(value, null) : value));
        }
    }

    /**
     * 分录字段: 分录是一个nested节点, 每行一组值; 同一分录的多个字段写入同一节点的同一行
     */
    private static void addEntryValues(EntryProp entryProp, String path, DynamicObject dyo, List<EsPropertyValue> values,
                                       MainEntityTypeUtil mainEntityTypeUtil) {
        String entryName = entryProp.getName();
        // Removes the entry name from the path, e.g. entry.f becomes f, which is resolved against
        // the entry row type.
        String entryField = path.replace(entryName + ".", "");
        EntryType entryType = (EntryType) entryProp.getItemType();
        // An existing nested node with this entry name is reused, so fields of the same entry
        // write into the same row lists.
        EsPropertyValue entryValue = values.stream()
                .filter(value -> value.getDataType() == EsDataType.NESTED && entryName.equals(value.getPropertyName()))
                .findFirst().orElse(null);
        if (entryValue == null) {
            entryValue = new EsPropertyValue(entryName, EsDataType.NESTED, null);
            values.add(entryValue);
        }
        // When the data has no such property, the entry node stays in the document but has no
        // rows.
        DynamicObjectCollection entryRows = dyo.containsProperty(entryName) ? dyo.getDynamicObjectCollection(entryName) : null;
        if (entryRows == null) {
            return;
        }
        for (int i = 0; i < entryRows.size(); i++) {
            // Row lists are created on demand. For a 3-row entry, the first field creates 3 lists
            // and later fields add to lists 0 to 2.
            if (entryValue.nests.size() <= i) {
                entryValue.nests.add(new ArrayList<EsPropertyValue>(10));
            }
            @SuppressWarnings("unchecked")
            List<EsPropertyValue> rowValues = (List<EsPropertyValue>) entryValue.nests.get(i);
            addFieldValues(entryType, entryField, entryRows.get(i), rowValues, mainEntityTypeUtil);
        }
    }

    /**
     * 按属性路径取值, 引用的基础资料逐级向下; 途经集合(多选基础资料等)时取各项的值组成列表
     */
    private static Object getPathValue(Object data, String[] names, int index) {
        // For the path dept.name, dept is read, then name on the referenced object, and the value
        // at the end is returned.
        if (data == null) {
            return null;
        }
        if (index == names.length) {
            // At the end of the path, a DynamicObject is replaced by its primary key, so a
            // reference field indexes its id.
            return data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : data;
        }
        // Each item of a collection is walked at the same step; nested lists are flattened and
        // null results are dropped.
        if (data instanceof Collection) {
            List<Object> itemValues = new ArrayList<>(((Collection<?>) data).size());
            for (Object item : (Collection<?>) data) {
                Object itemValue = getPathValue(item, names, index);
                if (itemValue instanceof Collection) {
                    itemValues.addAll((Collection<?>) itemValue);
                } else if (itemValue != null) {
                    itemValues.add(itemValue);
                }
            }
            return itemValues;
        }
        if (data instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject) data;
            if (!dyo.containsProperty(names[index])) {
                return null;
            }
            return getPathValue(dyo.get(names[index]), names, index + 1);
        }
        // Reaching a plain value before the path ends gives null.
        return null;
    }

    /**
     * 多语言值; lang 为空时取当前语言的值, 没有该语言的值时也取当前语言的值
     */
    private static String getLocaleValue(Object localeValue, String lang) {
        if (localeValue == null) {
            return null;
        }
        // A Map with an entry for the requested language wins; otherwise the current-language text
        // or toString is used.
        if (lang != null && localeValue instanceof Map) {
            Object langValue = ((Map<?, ?>) localeValue).get(lang);
            if (langValue != null) {
                return langValue.toString();
            }
        }
        if (localeValue instanceof ILocaleString) {
            return ((ILocaleString) localeValue).getLocaleValue();
        }
        if (localeValue instanceof LocaleString) {
            return ((LocaleString) localeValue).getLocaleValue();
        }
        return localeValue.toString();
    }

    /**
     * 存储值对应的下拉项; 多选下拉的存储值形如 ",a,b,"
     */
    private static List<ValueMapItem> getComboItems(ComboProp comboProp, Object storeValue) {
        if (storeValue == null) {
            return Collections.emptyList();
        }
        Set<String> storeValues = new HashSet<>(16);
        // A stored value of ",a,b," splits into "", "a" and "b"; empty parts are skipped, leaving
        // {a, b}. A single value "a" gives {a}.
        for (String value : String.valueOf(storeValue).split(",")) {
            if (!value.isEmpty()) {
                storeValues.add(value);
            }
        }
        // Items keep the order of the combo definition, not the order of the stored value.
        return comboProp.getComboItems().stream().filter(item -> storeValues.contains(item.getValue())).collect(Collectors.toList());
    }

    private static String getComboNames(List<ValueMapItem> comboItems, String lang) {
        // With no matching items the property value is null rather than an empty string. Names are
        // joined with commas in item order.
        if (comboItems.isEmpty()) {
            return null;
        }
        return comboItems.stream().map(item -> getLocaleValue(item.getName(), lang)).collect(Collectors.joining(","));
    }

    /**
     * 数据的标签值(label_标签id 及 all_label_keys), 由 EntityDataLoadService 加载
     */
    private static List<EsPropertyValue> getLabelValues(LabelLoadBo labelLoadBo, Object pk) {
        // Returns no label values for a missing loader result, a missing data map or a null key.
        if (labelLoadBo == null || labelLoadBo.getEsDataMap() == null || pk == null) {
            return Collections.emptyList();
        }
        Map<Object, List<EsPropertyValue>> esDataMap = labelLoadBo.getEsDataMap();
        // 标签服务返回的业务主键可能是字符串
        List<EsPropertyValue> labelValues = esDataMap.get(pk);
        if (labelValues == null) {
            // If Long 7 is not found, the key "7" is tried next.
            labelValues = esDataMap.get(String.valueOf(pk));
        }
        return labelValues == null ? Collections.emptyList() : labelValues;
    }

    /**
     * 全标签检索文本: 文档(含关联实体各行)中全部标签的标签值
     */
    private static List<String> collectLabelValueTexts(List<EsPropertyValue> docValues) {
        List<String> texts = new ArrayList<>(16);
        for (EsPropertyValue docValue : docValues) {
            // Label properties are detected by name before the nested check, so their nests are
            // read as label data instead of being walked recursively.
            if (LabelFieldUtil.isLabelField(docValue.getPropertyName())) {
                for (Object nest : docValue.nests) {
                    if (nest instanceof List) {
                        collectLabelValues((List<?>) nest, texts);
                    }
                }
            } else if (docValue.getDataType() == EsDataType.NESTED) {
                // Related-entity and entry nodes are walked recursively, so label properties
                // inside their rows are also collected.
                for (Object nest : docValue.nests) {
                    if (nest instanceof List) {
                        texts.addAll(collectLabelValueTexts(((List<?>) nest).stream().filter(EsPropertyValue.class::isInstance)
                                .map(EsPropertyValue.class::cast).collect(Collectors.toList())));
                    }
                }
            }
        }
        return texts;
    }

    private static void collectLabelValues(List<?> labelProps, List<String> texts) {
        for (Object labelProp : labelProps) {
            if (!(labelProp instanceof EsPropertyValue)) {
                continue;
            }
            EsPropertyValue propertyValue = (EsPropertyValue) labelProp;
            // Only a property named labelValues with a collection value adds text; null items are
            // skipped.
            if ("labelValues".equals(propertyValue.getPropertyName()) && propertyValue.getValue() instanceof Collection) {
                for (Object labelVal : (Collection<?>) propertyValue.getValue()) {
                    if (labelVal != null) {
                        texts.add(labelVal.toString());
                    }
                }
            }
        }
    }

    private static EsPropertyValue newPropertyValue(String name, Object value) {
        return new EsPropertyValue(name, getEsDataType(value), value);
    }

    /**
     * The check order matters: Integer and Long are tested before the general Number case, so a
     * BigDecimal becomes DOUBLE. Null, strings, lists and booleans become KEYWORD.
     */
    private static EsDataType getEsDataType(Object value) {
        if (value instanceof Date) {
            return EsDataType.DATE;
        } else if (value instanceof Integer) {
            return EsDataType.INTEGER;
        } else if (value instanceof Long) {
            return EsDataType.LONG;
        } else if (value instanceof Number) {
            return EsDataType.DOUBLE;
        }
        return EsDataType.KEYWORD;
    }
}
