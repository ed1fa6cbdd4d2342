/*
 * Builds, for each main-entity record, a map from entity alias to the records joined to it, for
 * search-object data sync. loadSearchObjAllEntityDataMap runs the pipeline in order: it narrows
 * the main ids by the context's filters and loads the main records. It then collects related
 * primary keys per main key through split contexts, loads each related entity once by its combined
 * key set, indexes everything by primary key, fills the caller's label map, and regroups the data
 * per main key. splitDataByMainEntity is a separate in-memory route that filters already-loaded
 * arrays per main record by evaluating field-to-field join conditions. The reference-basedata
 * cache is disabled for the whole load and re-enabled in a finally block.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.ContextParseService;
import kd.hrmp.hrss.business.domain.search.service.query.SearchObjQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 实体数据加载服务
 * 用于组织全实体数据结构Map<String(id),<String(entityAlias), DynamicObject[](data)>>
 *
 */
public class EntityDataLoadService {

    private static final Log LOGGER = LogFactory.getLog(EntityDataLoadService.class);

    /**
     * 按主实体拆分数据  Map<String(id),<String(entityAlias),DynamicObject[](data)>>
     * 1. 从context中得到entityNumber,取出主实体 entityDyo[]
     * 2. 遍历JoinRelation,如果关联实体数据存在,获取condition
     *
     * 3. 遍历condition中右侧为字段的条件,以左field的值对关联实体数据进行过滤
     *
     * 边查边过滤
     */
    public static Map<String,Map<String,DynamicObject[]>> splitDataByMainEntity(HRComplexObjContext context, Map<String, DynamicObject[]> entityDyoArrMap) {
        //返回结果的object 全实体数据结构
        Map<String,Map<String,DynamicObject[]>> idEntityDataMap = new HashMap<>(16);
        // The main entity number serves as the alias key of the main records, both in the input
        // map and in every per-record result map.
        String mainEntityNumber = context.getEntityNumber();
        // The caller must supply the main entity's records under its number; there is no null
        // guard here.
        DynamicObject[] mainEntityDyoArr = entityDyoArrMap.get(mainEntityNumber);
        for (DynamicObject mainEntityDyo : mainEntityDyoArr) {

            // Result maps are keyed by the string form of each main record's "id".
            String mainEntityPk = mainEntityDyo.getString("id");
            // Each main record starts with a map holding only itself, so left-side lookups see
            // only this record's data and the data joined to it so far.
            Map<String, DynamicObject[]> entityDataMap = new HashMap<>(1);
            entityDataMap.put(mainEntityNumber,new DynamicObject[]{mainEntityDyo});
            //结构化一个主实体对象结构
            // 过程需要将每一层join产生的右实体数据缓存起来 复用

            for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                //关联实体的分组结果
                DynamicObject[] relEntityDyoArr = entityDyoArrMap.get(relEntityAlias);
                //过滤字段
                List<Tuple2<String, Set<String>>> mulJoinOnDataList = new ArrayList<>(10);
                for (HRComplexObjConditionRow conditionRow : joinRelation.getCondition()) {
                    // Once the array is null, whether from missing source data or an earlier
                    // condition here, the remaining conditions are skipped and the alias maps to
                    // null.
                    if (relEntityDyoArr == null) {
                        break;
                    }
                    //只处理右侧为字段的条件
                    if (!conditionRow.isRightFieldItem()) {
                        continue;
                    }
                    String leftItem = conditionRow.getLeftItem();
                    //获取 substring 实体别名
                    String leftEntityAlias = ContextParseService.getRelEntityAlias(context,leftItem);
                    String leftFieldNoPrefix;
                    //无别名前缀时为主实体字段
                    if (leftEntityAlias == null) {
                        leftFieldNoPrefix = leftItem;
                        leftEntityAlias = context.getEntityNumber();
                    }else {
                        //去掉别名前缀
                        leftFieldNoPrefix = leftItem.replaceFirst(leftEntityAlias+"\\.","");
                    }

                    DynamicObject[] leftDyo = entityDataMap.get(leftEntityAlias);

                    // A left alias with no stored data, because its relation is not yet processed
                    // or produced null, makes this relation produce null for the current main
                    // record.
                    if (leftDyo == null) {
                        LOGGER.warn("splitDataByMainEntity left entity:{} data is null:",leftEntityAlias);
                        relEntityDyoArr = null;
                        continue;
                    }
                    String rightItem = conditionRow.getRightItem();
                    String rightEntityAlias = ContextParseService.getRelEntityAlias(context,rightItem);
                    String rightFieldNoPrefix;
                    // An unprefixed right item is used as the field name unchanged.
                    if (rightEntityAlias == null) {
                        rightFieldNoPrefix = rightItem;
                    }else {
                        rightFieldNoPrefix = rightItem.replaceFirst(rightEntityAlias+"\\.","");
                    }


                    //取出左实体的值 过滤右边
                    Set<String> filterStrSet = new HashSet<>(4);
                    // Collects the distinct non-empty string values of the left field over all
                    // left records; empty values are logged and skipped.
                    for (DynamicObject object : leftDyo) {
                        String filterVal = object.getString(leftFieldNoPrefix);
                        if (HRStringUtils.isEmpty(filterVal)) {
                            LOGGER.warn("splitDataByMainEntity join on is null, leftEntityAlias:{}, relEntityAlias:{}, leftItem:{}, leftFieldNoPrefix:{}, mainEntityPk:{}",
                                    leftEntityAlias,relEntityAlias,leftItem,leftFieldNoPrefix,mainEntityPk);
                            continue;
                        }
                        filterStrSet.add(filterVal);
                    }
                    // No usable left value means nothing can match, so this relation produces
                    // null.
                    if (CollectionUtils.isEmpty(filterStrSet)) {

                        relEntityDyoArr = null;
                        //import:如果left字段没有值,说明这个右实体的字段可能没有值,后续的join on 不用再计算了,直接结束当前join循环
                        continue;
                    }
                    // 可能存在多组右过滤字段
                    Tuple2<String, Set<String>> joinOnData = new Tuple2<>(rightFieldNoPrefix, filterStrSet);

                    mulJoinOnDataList.add(joinOnData);
                }
                // Filtering happens only when at least one field-to-field condition was collected;
                // with none, every main record receives the whole related array.
                if (relEntityDyoArr != null && mulJoinOnDataList.size() > 0) {

                    //可能存在多组右过滤
                    relEntityDyoArr = Arrays.stream(relEntityDyoArr).parallel().filter(dyo -> {
                        boolean allMatch = true;
                        for (Tuple2<String, Set<String>> joinOnData : mulJoinOnDataList) {
                            String rightField = joinOnData.t1;
                            Set<String> filterStrSet = joinOnData.t2;
                            String rightValStr = dyo.getString(rightField);
                            // An empty right value never matches, even if the left set were to
                            // hold an empty string.
                            boolean match = HRStringUtils.isNotEmpty(rightValStr) && filterStrSet.contains(rightValStr);
                            if (!match) {
                                allMatch = false;
                                break;
                            }
                        }
                        return allMatch;
                    }).toArray(DynamicObject[]::new);
                }

                // Null is stored too, so later relations that depend on this alias also yield
                // null.
                entityDataMap.put(relEntityAlias,relEntityDyoArr);
            }
            // A second main record with the same id replaces the earlier entry.
            idEntityDataMap.put(mainEntityPk,entityDataMap);
        }
        return idEntityDataMap;
    }



    /**
     * 加载labelLoadBoMap
     * @param entityDyoPkMap All Data
     * @param mainEntityNumber MainEntityNumber
     * @param relEntityMap RelEntityAlias->RelEntityNumber
     * @param labelLoadBoMap Return Result
     * @return Result
     */
    private static Map<String, LabelLoadBo> loadLabelData(Map<String, Map<Object, DynamicObject>> entityDyoPkMap, String mainEntityNumber, Map<String, String> relEntityMap, Map<String, LabelLoadBo> labelLoadBoMap) {

        // Each alias is resolved to its entity number through the join relations; an alias not
        // found there, such as the main entity keyed by its own number, falls back to the main
        // entity number.
        entityDyoPkMap.forEach((entityAlias,pkDyoMap) -> {
            Set<Object> pkSet = pkDyoMap.keySet();
            String entityName = relEntityMap.get(entityAlias);
            if (HRStringUtils.isEmpty(entityName)) {
                entityName = mainEntityNumber;
            }
            // Only aliases with at least one loaded key get a LabelLoadBo, and it replaces any
            // entry the caller already had for that alias.
            if (CollectionUtils.isNotEmpty(pkSet)) {
                LabelLoadBo labelLoadBo = new LabelLoadBo(entityName, entityAlias);
                labelLoadBo.addAllPkVal(pkSet);
                labelLoadBoMap.put(entityAlias, labelLoadBo);
            }
        });
        // These two caches are shared across every buildLabelEsPropertyValue call of this
        // invocation, so results built for one entity can be reused by later ones.
        Map<String, Integer> labelCountCache = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> labelResultListCache = new HashMap<>(16);
        for (LabelLoadBo labelLoadBo : labelLoadBoMap.values()) {
            //可加速缓存以免重复读
            Map<Object, List<EsPropertyValue>> labelEsPropValMap = EsSyncServiceHelper.buildLabelEsPropertyValue(labelLoadBo.getEntityNumber(), labelLoadBo.getPkList(), labelCountCache, labelResultListCache);
            // The label values built for the entity's keys are attached to the LabelLoadBo; the
            // returned map is the same object the caller passed in.
            labelLoadBo.setEsDataMap(labelEsPropValMap);
        }
        return labelLoadBoMap;
    }


    /**
     * 全实体对象构造核心方法
     * 第一层:queryAllRelEntityPk 分页上下文查出每层对象
     *  先进行主实体的查询 条件在	filterMainDataId中
     *
     *
     * 第二层: loadRelEntityDyoArrFullMap  查出所有右方实体的数据
     *
     * 第三层:entityDataJoin 组织上面条数数据,  entityDyoPkMap(获取右表数据,遍历entityPk组织DynamicObject[])
     *
     * @param context 需要被拆分的上下文
     * @param allNeedQueryFieldMap  全实体分组
     * @param idList 主实体数据范围
     * @return entityDyo 数组
     */
    public static Map<String,Map<String,DynamicObject[]>> loadSearchObjAllEntityDataMap(HRComplexObjContext context, Map<String, Set<String>> allNeedQueryFieldMap, List<Object> idList, Map<String, LabelLoadBo> labelLoadBoMap,Long searchObjId){
        // The finally block re-enables the reference-basedata cache on every exit, including the
        // early null returns and thrown exceptions.
        try {
            //加载期间禁用引用基础资料缓存
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            // The sync parameters of the search object supply three limits: the row cap per entity
            // load, the context split size and the page size for key queries.
            SyncParam syncParam = SyncParamService.querySyncParam(searchObjId);
            //关联实体加载的最大数量
            int relEntityLoadMaxSize = syncParam.getRelMaxLoadSize();
            //实体对象结构
            Map<String, DynamicObject[]> entityDyoArrMap = new HashMap<>(16);
            String mainEntityNumber = context.getEntityNumber();
            //查询主实体有filter条件,所以主实体构建单独做 这里查出满足过滤条件的id范围
            long startTime = System.currentTimeMillis();
            // The id list is replaced by a deduplicated, possibly narrowed list.
            idList = filterMainDataId(context, idList, mainEntityNumber);
            long idFilterTime = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew idFilter time:{}",idFilterTime-startTime);

            // Null, not an empty map, is returned when no ids survive the filter, so callers must
            // handle null.
            if (CollectionUtils.isEmpty(idList)) {
                return null;
            }
            /*
             * 查询主实体的数据
             */
            Set<String> mainEntityFields = allNeedQueryFieldMap.get(mainEntityNumber);
            // Main records are loaded with the same row cap as related entities; the alias equals
            // the number, so prefix stripping uses the main entity number.
            DynamicObject[] mainDyoArr = loadEntityData(mainEntityNumber, mainEntityNumber, mainEntityFields, new QFilter[]{new QFilter("id", "in", idList)}, relEntityLoadMaxSize);
            long mainDyoQueryTime = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew mainDyoQuery time:{}",mainDyoQueryTime-idFilterTime);
            if (mainDyoArr == null) {
                return null;
            } else {
                entityDyoArrMap.put(mainEntityNumber, mainDyoArr);
            }
            //1. 先级联查询所有实体的主键id集合
            //2. 再级联查询所有实体的全量数据
            /*
             * 主实体关联所有实体的数据分别构造DynamicObject[]
             */
            List<HRComplexObjContext> splitContextList = ContextParseService.splitContextQueryPK(context, syncParam.getContextSplitSize());
            //返回 主实体id -> (关联实体别名 -> 关联实体id集合)
            long startQueryRelPkTime = System.currentTimeMillis();
            // The map contains only main keys that appeared in some query row, so a main id with
            // no row is absent from the final result.
            Map<Object, Map<String,Set<Object>>> mainPkRelEntityPkMap = queryAllRelEntityPk(idList, splitContextList, syncParam.getJoinMaxLoadSize());
            long endQueryRelPkTime = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew queryRelPk time:{}",endQueryRelPkTime-startQueryRelPkTime);
            /* 加载所有关联实体的数据 */
            loadRelEntityDyoArrFullMap(context, allNeedQueryFieldMap, entityDyoArrMap, mainPkRelEntityPkMap, relEntityLoadMaxSize);
            long endQueryRelDataTime = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew queryRelData time:{}",endQueryRelDataTime-endQueryRelPkTime);
            //组织数据
            Map<String, Map<Object, DynamicObject>> entityDyoPkMap = new HashMap<>(entityDyoArrMap.size());
            entityDyoArrMap.forEach((entityAlias,entityDyoArr) -> {
                // Duplicate primary keys keep the first record met.
                Map<Object, DynamicObject> dyoPkMap = Arrays.stream(entityDyoArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
                entityDyoPkMap.put(entityAlias,dyoPkMap);
            });
            //获取 map<entityAlias,entityNumber>
            Map<String,String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(
                    (joinRelation) -> joinRelation.getRelEntityAlias(),
                    (joinRelation) -> joinRelation.getRelEntityNumber()));

            /* 加载labelLoadBoMap */
            long startLoadLabel = System.currentTimeMillis();
            // Fills the caller's labelLoadBoMap as a side effect; the return value is not needed
            // here.
            loadLabelData(entityDyoPkMap,mainEntityNumber,relEntityMap,labelLoadBoMap);
            long endLoadLabel = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew loadLabel time:{}",endLoadLabel-startLoadLabel);
            /*
             * 获取对应的主表数据
             */
            Map<String, Map<String, DynamicObject[]>> idEntityDataMap = entityDataJoin(mainEntityNumber, mainPkRelEntityPkMap, entityDyoPkMap);
            long endJoinDataTime = System.currentTimeMillis();
            LOGGER.info("SO_DTS_COSTbuildBatchValueNew joinAllData time:{}",endJoinDataTime-endLoadLabel);
            return idEntityDataMap;
        } finally {
            CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        }
    }

    /**
     * 按主实体主键组织各实体的数据
     * 第三层:entityDataJoin
     *
     * @param mainPkRelEntityPkMap mainEntityPk -> (entityAlias -> relEntityPkSet)
     */
    private static Map<String, Map<String, DynamicObject[]>> entityDataJoin(String mainEntityNumber,  Map<Object, Map<String,Set<Object>>> mainPkRelEntityPkMap, Map<String, Map<Object, DynamicObject>> entityDyoPkMap) {
        Map<String, Map<String, DynamicObject[]>> idEntityDataMap = new HashMap<>(16);
        // One entry is produced per main key found by the key query; String.valueOf turns, for
        // example, a Long 100 into "100".
        mainPkRelEntityPkMap.forEach((mainEntityPk,relEntityPkMap) -> {
            Map<String, DynamicObject[]> relEntityDyoArrMap = new HashMap<>(16);
            relEntityPkMap.forEach((entityAlias,entityPkSet) -> {
                Map<Object, DynamicObject> dyoPkMap = entityDyoPkMap.get(entityAlias);
                // Keys come from a HashSet, so the array order is unspecified; a key with no
                // loaded record gives a null element.
                DynamicObject[] dyoArr = entityPkSet.stream().map(dyoPkMap::get).toArray(DynamicObject[]::new);
                relEntityDyoArrMap.put(entityAlias,dyoArr);
            });
            Map<Object, DynamicObject> dyoPkMap = entityDyoPkMap.get(mainEntityNumber);
            // The lookup uses the key object from the query rows, so its type must equal the
            // primary key type of the loaded main records.
            DynamicObject mainDyo = dyoPkMap.get(mainEntityPk);
            relEntityDyoArrMap.put(mainEntityNumber,new DynamicObject[]{mainDyo});
            idEntityDataMap.put(String.valueOf(mainEntityPk),relEntityDyoArrMap);
        });
        return idEntityDataMap;
    }




    /**
     * 全量加载所有关联实体的对象,按关联实体主键集合一次查询
     *
     * 第二层:  loadRelEntityDyoArrFullMap
     */
    private static void loadRelEntityDyoArrFullMap(HRComplexObjContext context, Map<String, Set<String>> allNeedQueryFieldMap, Map<String, DynamicObject[]> entityDyoArrMap, Map<Object, Map<String,Set<Object>>> mainPkRelEntityPkMap, int relEntityLoadMaxSize) {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String relEntityAlias = joinRelation.getRelEntityAlias();
            // Unions the keys of this alias across all main records, so each related entity is
            // queried once with a single "in" filter.
            Set<Object> relEntityPkSet = mainPkRelEntityPkMap.values().stream().map(map -> map.get(relEntityAlias)).filter(pkS -> pkS!=null && pkS.size()>0).flatMap(Collection::stream).collect(Collectors.toSet());
            LOGGER.info("loadRelEntityData:relEntityAlias:{},idSize:{}",relEntityAlias,relEntityPkSet.size());
            // An alias with no keys is skipped and left out of entityDyoArrMap.
            if (relEntityPkSet.size() == 0) {
                LOGGER.warn("join Filter is Null joinRelation:{}",joinRelation);
                continue;
            }
            Set<String> relEntityFields = allNeedQueryFieldMap.get(relEntityAlias);
            long startTime = System.currentTimeMillis();

            // Exceeding the cap aborts the whole load; for example, a cap of 5000 with 5001
            // distinct keys throws KDBizException.
            if (relEntityPkSet.size() > relEntityLoadMaxSize) {
                throw new KDBizException("loadRelEntityData too big relEntityAlias:"+relEntityAlias+",size:"+relEntityPkSet.size());
            }

            DynamicObject[] rightDyoArr = loadEntityData(joinRelation.getRelEntityNumber(), relEntityAlias, relEntityFields, new QFilter[]{new QFilter("id", "in", relEntityPkSet)}, relEntityLoadMaxSize);
            long endTime = System.currentTimeMillis();
            long cost = endTime-startTime;
            // Queries slower than 500 ms are only logged; nothing is cancelled.
            if (cost> 500) {
                LOGGER.warn("loadRelEntityData timeout 500ms entityNumber:{}",joinRelation.getRelEntityNumber());
            }
            // Arrays are stored by alias, so two relations to the same entity under different
            // aliases are loaded separately.
            entityDyoArrMap.put(relEntityAlias,rightDyoArr);
        }

    }


    /**
     * 分页查询上下文数据获取所有主实体和关联实体的主键
     * 第一层:queryAllRelEntityPk
     * @param maxJoinSize  分页大小
     */
    private static Map<Object, Map<String,Set<Object>>> queryAllRelEntityPk(List<Object> idList, List<HRComplexObjContext> splitContextList, int maxJoinSize) {
        //mainEntityPk -> (<relEntityAlias -> relDataPkList>)
        Map<Object,Map<String,Set<Object>>> mainPkRelEntityPkMap = new HashMap<>(idList.size());
        for (HRComplexObjContext complexObjContext: splitContextList) {

            // Every split context is queried with the full id list, passing maxJoinSize as the
            // paging size.
            List<Map<String, Object>> pkDataList = SearchObjQueryService.queryListMap(complexObjContext,idList, maxJoinSize);
            List<HRComplexObjJoinRelation> joinRelationList = complexObjContext.getJoinRelationList();
            if(pkDataList == null || pkDataList.size() == 0){
                continue;
            }
            for(Map<String,Object> dataMap: pkDataList) {
                // Each row carries the main key under "id" and each related key under
                // "<alias>.id".
                Object mainPk = dataMap.get("id");
                // Entries merge across rows and split contexts; for example, rows {id:1, a1.id:10}
                // and {id:1, a1.id:11} give 1 → {a1:[10, 11]}.
                Map<String,Set<Object>> relEntityPkMap = mainPkRelEntityPkMap.get(mainPk);
                if (relEntityPkMap == null) {
                    relEntityPkMap = new HashMap<>(16);
                }
                for (HRComplexObjJoinRelation joinRelation: joinRelationList){
                    String relEntityAlias = joinRelation.getRelEntityAlias();
                    Object relEntityId = dataMap.get(relEntityAlias + "." + "id");

                    // A row without a key for an alias adds nothing for that alias.
                    if (Objects.isNull(relEntityId)) {
                        continue;
                    }

                    Set<Object> pkSet = relEntityPkMap.get(relEntityAlias);
                    if (pkSet == null) {
                        pkSet = new HashSet<>(16);
                    }
                    pkSet.add(relEntityId);
                    relEntityPkMap.put(relEntityAlias,pkSet);
                }
                // The main key is recorded even when the row holds no related key, so it still
                // appears in the final result with only its main record.
                mainPkRelEntityPkMap.put(mainPk, relEntityPkMap);
            }
            pkDataList.clear();
        }
        return mainPkRelEntityPkMap;
    }

    /**
     * 主实体有过滤filter情况下,先按过滤条件筛选主实体id,结果去重
     */
    private static List<Object> filterMainDataId(HRComplexObjContext context, List<Object> idList, String mainEntityNumber) {
        try {
            // The relation aliases let containMainFilter tell whether any filter targets the main
            // entity.
            Set<String> relEntityAliasSet = context.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
            List<QFilter> qfilterList = context.getQfilterList();
            // Without a main-entity filter, no query runs and the given ids are only deduplicated.
            if (CollectionUtils.isNotEmpty(qfilterList) && ContextParseService.containMainFilter(relEntityAliasSet, qfilterList)) {
                LOGGER.info("filterMainDataId_ query mainentity data mainEntityNumber:{}, idList.size:{}",mainEntityNumber,idList.size());
                // The original filters are combined with an "in" filter on the given ids, so the
                // query can only narrow the current batch.
                HRComplexObjContext idQueryContent = ContextParseService.optimizeRelEntity(context, qfilterList);
                List<QFilter> idQueryFilterList = new ArrayList<>(10);
                idQueryFilterList.addAll(qfilterList);
                idQueryFilterList.add(new QFilter("id", "in", idList));
                idQueryContent.setQfilterList(idQueryFilterList);
                // A null join list is replaced with an empty one before the query runs.
                if (idQueryContent.getJoinRelationList() == null) {
                    idQueryContent.setJoinRelationList(new ArrayList<>(0));
                }
                idList = SearchObjQueryService.queryFieldValues(idQueryContent);
                LOGGER.info("filterMainDataId_ query mainentity data end mainEntityNumber:{}, idList.size:{}",mainEntityNumber,idList.size());
            }
            // distinct keeps the first occurrence order, for example [3, 1, 3] becomes [3, 1].
            return idList.stream().distinct().collect(Collectors.toList());
        } catch (Exception exception) {
            LOGGER.warn("filterMainDataId_ exception:",exception);
            // A failed filter query fails the load, so records outside the filter are never synced.
            throw exception;
        }
    }

    /**
     * 实体对象查询
     */
    private static DynamicObject[] loadEntityData(String entityNumber, String entityAlias,Set<String> entityFields, QFilter[] qFilters, int loadSize){
        // Null is returned when no filter is given.
        if (qFilters == null || qFilters.length == 0) {
            return null;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Alias-prefixed fields are stripped before selection, for example "a1.name" becomes
        // "name" for alias "a1"; other fields are kept, and all are joined with commas.
        String fieldPrefix = entityAlias +".";
        String prefixRegex = entityAlias+"\\.";
        String selectField = entityFields.stream().map(field -> {
            if (field.startsWith(fieldPrefix)) {
                return field.replaceFirst(prefixRegex,"");
            } else {
                return field;
            }
        }).collect(Collectors.joining(","));

        // An empty field set selects only "id"; the field map must still hold an entry for the
        // entity.
        if (HRStringUtils.isEmpty(selectField)) {
            selectField = "id";
        }
        // The query passes an empty order-by, and loadSize caps the number of rows returned.
        return serviceHelper.query(selectField, qFilters,"", loadSize);
    }

}
