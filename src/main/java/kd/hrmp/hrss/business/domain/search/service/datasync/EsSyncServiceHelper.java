/*
 * Keeps Elasticsearch sync records in the "hrss_essynrecord" entity and turns label data from the
 * hrcs label service into Elasticsearch property values and label-update deltas.
 * buildLabelEsPropertyValue fetches the label objects of one entity, then counts and loads label
 * results for each (label object, label) pair through caller-owned caches, and passes the flat
 * results to bizidGroup. bizidGroup regroups them into nested properties per business id.
 * labelSynESByLastUpdateTime finds the search objects referenced by records with status "3". For
 * each search-target join entity it pages label results through doEsUpateRecursion, stores a new
 * last-update time unless run in MQ mode, and then starts label suggestion sync. Every record read
 * and write goes through the static serviceHelper.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.smartsearch.EsQueryFactory;
import kd.hr.hbp.business.service.smartsearch.EsQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.query.LabelService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.enums.EnumDataChangeType;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

public class EsSyncServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EsSyncServiceHelper.class);
    /**
     * The entity name is read once, when serviceHelper below is built during class initialisation,
     * and the record CRUD methods here all go through that helper.
     */
    private static String HRCS_ESSYNRECORD = "hrss_essynrecord";
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HRCS_ESSYNRECORD);


    /**
     * Reads only the "synstatus" field; a missing record gives a null object and the getString call
     * then throws.
     */
    public static String getStatusById(Long id){
        DynamicObject object = serviceHelper.queryOriginalOne("synstatus", id);
        return object.getString("synstatus");
    }

    /**
     * 根据id获取动态实体
     *
     * @param pkid
     * @return
     */
    public static DynamicObject load(Long pkid) {
        return serviceHelper.loadSingle(pkid);
    }

    /**
     * 保存单个动态实体
     *
     * @param dobj
     * @return
     */
    public static Object saveOne(DynamicObject dobj) {
        return serviceHelper.saveOne(dobj);
    }

    /**
     * 删除单个动态实体
     *
     * @param id
     */
    public static void deleteOne(Long id) {
        serviceHelper.deleteOne(id);
    }

    /**
     * 根据id判断是否存在
     *
     * @param pkid
     * @return
     */
    public static boolean isExists(Long pkid) {
        return serviceHelper.isExists(pkid);
    }


    /**
     * 根据id更改同步状态
     *
     * @param recordId
     */
    public static void updateSynStatus(Long recordId, String status) {
        //1、设置同步结果状态
        DynamicObject record = load(recordId);
        // The whole record is loaded first, so the status is set on the stored object and written
        // back through the same helper with its other fields as loaded.
        record.set("synstatus", status);
        saveOne(record);
    }

    /**
     * Builds ES label properties keyed by business id, for the labels of every label object of
     * entityNumber, restricted to the given ids. Both cache maps are read and filled under the key
     * labelObjId + "_" + labelId + ids.toString(). For example, label object 7, label 12 and ids
     * [1, 2] give "7_12[1, 2]", so callers reusing the maps with the same id list skip repeated
     * service calls. If the service reports success false, its msg is thrown as KDBizException.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, List<EsPropertyValue>> buildLabelEsPropertyValue(String entityNumber, List ids, Map<String, Integer> labelCountCache, Map<String, List<Map<String, Object>>> labelResultListCache) {
        // Remote call; the returned map is read for the keys "success", "msg" and "resultList",
        // and a missing "success" value makes the unboxing throw.
        Map<String, Object> labelObjectRes = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{entityNumber});
        boolean success = (Boolean) labelObjectRes.get("success");
        if (!success) {
            throw new KDBizException((String) labelObjectRes.get("msg"));
        }

        ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) labelObjectRes.get("resultList");
        // Maps each label id to every label object id that carries it. The name and type maps keep
        // one value per label id, and the last label object seen wins.
        HashMap<Long, Set<Long>> labelAndLabelObjMap = Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, String> labelNameMap = Maps.newHashMapWithExpectedSize(16);
        HashMap<Long, String> labelTypeMap = Maps.newHashMapWithExpectedSize(16);
        for (Map<String, Object> stringObjectMap : resultList) {
            Object labels = stringObjectMap.get("labels");
            Long labelObjectId = (Long) stringObjectMap.get("labelObjectId");
            if (labels != null) {
                ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
                if (CollectionUtils.isEmpty(labelList)) {
                    continue;
                }


                for (Map<String, Object> objectMap : labelList) {
                    Long labelId = (Long) objectMap.get("labelId");
                    Map<String, String> labelName = (Map<String, String>) objectMap.get("labelName");
                    String labelType = (String) objectMap.get("labelType");

                    // Labels with a null or zero id, or with an empty name map, are dropped here,
                    // so they get no count and no fetch.
                    if (labelId == null || labelId == 0 || CollectionUtils.isEmpty(labelName)) {
                        continue;
                    }
                    // getOrDefault hands back a new set for an unseen label id, and the put stores
                    // it, so later label objects with the same label add to that set.
                    Set<Long> labelObjectIds = labelAndLabelObjMap.getOrDefault(labelId, Sets.newHashSetWithExpectedSize(16));
                    labelObjectIds.add(labelObjectId);
                    labelAndLabelObjMap.put(labelId, labelObjectIds);
                    // Only the "GLang" entry of the multilingual name map is kept.
                    labelNameMap.put(labelId, labelName.get("GLang"));
                    labelTypeMap.put(labelId, labelType);

                }
            }
        }
        ArrayList<Map<String, Object>> allResultList = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<Long, Set<Long>> entry : labelAndLabelObjMap.entrySet()) {
            Long labelId = entry.getKey();

            Set<Long> labelObjIds = entry.getValue();

            for (Long labelObjId : labelObjIds) {
                Map<String, Object> filters = Maps.newHashMapWithExpectedSize(16);
                filters.put("pkIds", ids);
                String cacheKey = labelObjId + "_" + labelId + ids.toString();
                Integer labelCount = labelCountCache.get(cacheKey);
                if (labelCount == null) {
                    labelCount = LabelService.getLabelResultCount(labelObjId, labelId, filters);
                    labelCountCache.put(cacheKey, labelCount);
                }
                // A zero count skips the result fetch. Because zero is cached too, later calls
                // with the same key skip it as well.
                if (labelCount == 0) {
                    continue;
                }
                List<Map<String, Object>> labelResultList = labelResultListCache.get(cacheKey);
                if (labelResultList == null) {
                    // One call is made with the arguments 0 and 1100, and no further pages are
                    // requested here.
                    Map<String, Object> getLabelResult = LabelService.getLabelResult(labelObjId, labelId, filters, 0, 1100);
                    boolean isSuccess = (Boolean) getLabelResult.get("success");
                    if (!isSuccess) {
                        throw new KDBizException((String) getLabelResult.get("msg"));
                    }
                    labelResultList = (ArrayList<Map<String, Object>>) getLabelResult.get("resultList");
                    labelResultListCache.put(cacheKey, labelResultList);
                }
                LOGGER.info("buildLabelEsPropertyValue getLabelResult resultList={}", labelResultList);


                // Results of all pairs are joined into one list, so a business id matched by
                // several labels or label objects appears several times until bizidGroup merges
                // it.
                allResultList.addAll(labelResultList);
            }
        }


        return bizidGroup(allResultList, labelNameMap, labelTypeMap);
    }


    /**
     * Groups flat label results by their "id" value, the business id. For each id it flattens
     * every result's "labels" list and stamps each label with that result's labelObjectId. It then
     * builds one NESTED property per label id, plus a closing "all_label_keys" property naming
     * every label field written for that id.
     */
    private static Map<Object, List<EsPropertyValue>> bizidGroup(ArrayList<Map<String, Object>> labelResultList, HashMap<Long, String> labelNameMap, HashMap<Long, String> labelTypeMap) {
        // Collectors.groupingBy throws NullPointerException if any result has no "id", because
        // null keys are not allowed.
        Map<Object, List<Map<String, Object>>> idGroupMap = labelResultList.stream().collect(Collectors.groupingBy(labelResult -> labelResult.get("id")));
        HashMap<Object, List<EsPropertyValue>> resultMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Object, List<Map<String, Object>>> group : idGroupMap.entrySet()) {
            List<Map<String, Object>> value = group.getValue();
            Object key = group.getKey();
            ArrayList<Map<String, Object>> allLabels = Lists.newArrayListWithCapacity(16);

            for (Map<String, Object> stringObjectMap : value) {
                ArrayList<Map<String, Object>> labels = (ArrayList<Map<String, Object>>) stringObjectMap.get("labels");
                Object labelObjectId = stringObjectMap.get("labelObjectId");
                for (Map<String, Object> label : labels) {
                    // This writes into the label maps themselves, so maps held in the caller's
                    // labelResultListCache are changed as well.
                    label.put("labelObjectId", labelObjectId);
                    allLabels.add(label);
                }
            }
            Map<Object, List<Map<String, Object>>> labelIdGroup = allLabels.stream().collect(Collectors.groupingBy(allLabel -> allLabel.get("labelId")));
            ArrayList<EsPropertyValue> esPropertyValues = Lists.newArrayListWithCapacity(16);
            Set<String> allLabelFields = new HashSet<>(16);
            for (Map.Entry<Object, List<Map<String, Object>>> labelIdGroupEntry : labelIdGroup.entrySet()) {
                List<Map<String, Object>> labelGroupList = labelIdGroupEntry.getValue();
                Object labelId = labelIdGroupEntry.getKey();
                // Label id 12 becomes field "label_12", and the same name is collected for
                // all_label_keys.
                String labelKey = "label_" + labelId.toString();
                allLabelFields.add(labelKey);
                // The value is null; the sub-properties below are attached through nests as one
                // nested element.
                EsPropertyValue singleEsPropVal = new EsPropertyValue(labelKey, EsDataType.NESTED, null);

                List<EsPropertyValue> singleLableEsPropList = new ArrayList<>(10);
                //先按标签分组，再进行设值标签名称字段
                EsPropertyValue labelNameProperty = new EsPropertyValue("labelName", labelNameMap.get(labelId));
                singleLableEsPropList.add(labelNameProperty);
                //设置标签字段类型
                EsPropertyValue labelTypeProperty = new EsPropertyValue("labelType", labelTypeMap.get(labelId));
                singleLableEsPropList.add(labelTypeProperty);
                //设置labelObjectIds
                Set<Object> labelObjectIds = labelGroupList.stream().map(labelGroupMap -> labelGroupMap.get("labelObjectId")).collect(Collectors.toSet());
                EsPropertyValue labelObjectIdsProperty = new EsPropertyValue("labelObjectIds", labelObjectIds);
                singleLableEsPropList.add(labelObjectIdsProperty);
                //收集标签值数据，因为需要按标签分组，因此此处需要再次遍历labelGroupList，根据type类型取不同的属性值
                ArrayList<Object> labelValuesResult = Lists.newArrayListWithCapacity(16);
                ArrayList<Object> labelValuePksResult = Lists.newArrayListWithCapacity(16);
                ArrayList<Object> labelValuePkNameResult = Lists.newArrayListWithCapacity(16);
                for (Map<String, Object> label : labelGroupList) {

                    // Type "10" takes labelValueName, and type "20" takes labelBizValue. Any other
                    // type adds null but still records the value id. For example, type "20",
                    // labelValueId 5 and labelBizValue "A" give the pk-name "5,A", while an
                    // unknown type gives "5,null".
                    String type = (String) label.get("type");
                    Object labelValName = null;
                    if (HRStringUtils.equals("10", type)) {
                        labelValName = label.get("labelValueName");
                    } else if (HRStringUtils.equals("20", type)) {
                        labelValName = label.get("labelBizValue");
                    }
                    // The three lists get one entry per label entry in the same order, so index i
                    // refers to the same label value in each.
                    labelValuesResult.add(labelValName);
                    Object labelValueId = label.get("labelValueId");
                    labelValuePksResult.add(labelValueId);
                    labelValuePkNameResult.add(labelValueId + "," + labelValName);
                }

                EsPropertyValue labelValuesProperty = new EsPropertyValue("labelValues", labelValuesResult);
                EsPropertyValue labelValuePksProperty = new EsPropertyValue("labelValuePks", labelValuePksResult);
                EsPropertyValue labelValuePkNameProperty = new EsPropertyValue("labelValuePkNames", labelValuePkNameResult);
                singleLableEsPropList.add(labelValuesProperty);
                singleLableEsPropList.add(labelValuePksProperty);
                singleLableEsPropList.add(labelValuePkNameProperty);


                singleEsPropVal.nests.add(singleLableEsPropList);

                esPropertyValues.add(singleEsPropVal);
            }
            // Lists every label_ field written for this business id, collected in allLabelFields.
            EsPropertyValue allLabelKeys = new EsPropertyValue("all_label_keys", allLabelFields);
            esPropertyValues.add(allLabelKeys);
            resultMap.put(key, esPropertyValues);

        }
        LOGGER.info("bizidGroup={}", resultMap);

        return resultMap;
    }


    /**
     * With mqFlag "1", only the pair matching labelIdByMq and labelObjectIdByMq is processed, and
     * its count is taken without the last-update filter. Otherwise every pair is processed
     * incrementally from the stored last update time. A full sync in progress for any search
     * object throws KDBizException, which ends the run for the search objects not yet reached.
     */
    public static void labelSynESByLastUpdateTime (String mqFlag,Long labelIdByMq,Long labelObjectIdByMq){
        // Captured once at the start and saved as the new last update time for each entity this
        // run processes.
        Date currentDate = new Date();

        HRBaseServiceHelper searchObjectHelper = new HRBaseServiceHelper("hrss_searchobject");
        // Referenced basedata caching is switched off only around this load and switched back on
        // right after it.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        DynamicObject[] synRecords = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("synstatus", "=", "3")});
        CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        //查询同步任务执行记录表
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrss_essyntimerecord");
        // The set removes duplicates when several records point to the same search object.
        HashSet<Long> searchObjIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject synRecord : synRecords) {
            DynamicObject schemeDy = synRecord.getDynamicObject("essyncschemeid");
            if (schemeDy != null) {
                DynamicObject searchObDyna = schemeDy.getDynamicObject("searchobj");
                if (searchObDyna != null) {
                    searchObjIdSet.add((Long) searchObDyna.getPkValue());
                }
            }
        }

        DynamicObject[] searchObjs = searchObjectHelper.query(new QFilter[]{new QFilter("id", "in", searchObjIdSet)});
        for (DynamicObject searchObj : searchObjs) {
            List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObj.getPkValue());
            // A search object with no join entity of type "main" is skipped as a whole, because
            // the full-sync check needs the main entity number.
            Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
            if (mainEntityBo.isPresent()) {
                String mainEntityNumber = mainEntityBo.get().getEntityNumber();
                // 判断是否正在全量同步
                if (SearchObjDataSyncService.getInstance().isFullSync(searchObj.getString("number"), mainEntityNumber)) {
                    throw new KDBizException(ResManager.loadKDString("全量同步中，请稍后重试。", "EsSyncServiceHelper_0", "hrmp-hrss-business"));
                }

                EsQueryService esQuery = EsQueryFactory.getEsQuery("hr");
                if (esQuery == null) {
                    throw new KDBizException("Init EsQueryService fail");
                }
                // The join entities are queried again with the same call as above. Only those
                // flagged as search targets are synced.
                List<SchObjJoinEntity> schObjJoinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities((Long) searchObj.getPkValue());

                for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {
                    boolean searchTarget = schObjJoinEntity.isSearchTarget();
                    if (!searchTarget) {
                        continue;
                    }
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(schObjJoinEntity.getEntityNumber());
                    // A String primary key maps to STRING, and any other key type maps to LONG.
                    // doEsUpateRecursion uses this to convert business ids to the key type before
                    // pushing deltas.
                    DataTypeEnum dataType = dataEntityType.getPrimaryKey().getPropertyType() == String.class ? DataTypeEnum.STRING : DataTypeEnum.LONG;
                    // Rows are matched by entity alias, not entity number. Sorting by
                    // lastupdatetime desc puts the newest row first.
                    DynamicObject[] lastUpdateTimeRecord = baseServiceHelper.query("lastupdatetime", new QFilter[]{new QFilter("searchobjid", "=", searchObj.getPkValue()), new QFilter("entitynumber", "=", schObjJoinEntity.getEntityAlias())}, "lastupdatetime desc");

                    // Stays null when the entity has no time row yet, and then no lastUpdateTime
                    // filter is set for its counts or pages.
                    Date lastupdatetime = null;
                    if(lastUpdateTimeRecord != null && lastUpdateTimeRecord.length > 0){
                        lastupdatetime = lastUpdateTimeRecord[0].getDate("lastupdatetime");
                    }

                    Map<String, Object> labelObjectRes = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSLabelService", "queryLabelObjectsByEntityNumber", new Object[]{schObjJoinEntity.getEntityNumber()});
                    boolean success = (Boolean) labelObjectRes.get("success");
                    if (!success) {
                        throw new KDBizException((String) labelObjectRes.get("msg"));
                    }

                    ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>) labelObjectRes.get("resultList");
                    LOGGER.info("queryLabelObjectsByEntityNumber resultList={}", resultList);
                    ArrayList<Map<String, Object>> allLabels = Lists.newArrayListWithCapacity(16);
                    for (Map<String, Object> stringObjectMap : resultList) {
                        Object labels = stringObjectMap.get("labels");
                        Object labelObjectId = stringObjectMap.get("labelObjectId");
                        if (labels != null) {
                            ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
                            for (Map<String, Object> objectMap : labelList) {
                                // Labels without an id or with id 0 are skipped, as in buildLabelEsPropertyValue.
                                Long labelId = (Long) objectMap.get("labelId");
                                if (labelId == null || labelId == 0) {
                                    continue;
                                }
                                objectMap.put("labelObjectId", labelObjectId);
                                allLabels.add(objectMap);
                            }
                        }
                    }
                    // Groups labels across label objects; each entry in a group is one label
                    // object that carries that label id.
                    Map<Object, List<Map<String, Object>>> labelIdGroup = allLabels.stream().collect(Collectors.groupingBy(allLabel -> allLabel.get("labelId")));
                    for (Map.Entry<Object, List<Map<String, Object>>> labelIdGroupEntry : labelIdGroup.entrySet()) {
                        List<Map<String, Object>> labelGroupList = labelIdGroupEntry.getValue();
                        Long labelId = (Long) labelIdGroupEntry.getKey();
                        for (Map<String, Object> stringObjectMap : labelGroupList) {
                            Long labelObjectId = (Long) stringObjectMap.get("labelObjectId");

                            Map<String, Object> filters = Maps.newHashMapWithExpectedSize(16);

                            if(lastupdatetime != null){
                                filters.put("lastUpdateTime",lastupdatetime);
                            }
                            int labelCount;
                            // MQ mode ignores the filters built above and passes null. Pairs other
                            // than the MQ pair are skipped entirely.
                            if (HRStringUtils.equals("1", mqFlag)) {
                                if(labelIdByMq.equals(labelId) && labelObjectIdByMq.equals(labelObjectId)){
                                    labelCount = LabelService.getLabelResultCount(labelObjectId, labelId,null);
                                    LOGGER.info("getLabelResultCount from mq ={}", labelCount);

                                    if(labelCount==0){
                                        continue;
                                    }
                                    // The first page starts at 0 with no sort values. Later pages
                                    // use the sort values returned by each page.
                                    doEsUpateRecursion(0, labelCount, lastupdatetime, labelObjectId, labelId, schObjJoinEntity, searchObj.getString("number"), dataType,mqFlag,labelIdByMq,labelObjectIdByMq,null);
                                }
                            } else {
                                labelCount = LabelService.getLabelResultCount(labelObjectId, labelId, filters);
                                LOGGER.info("getLabelResultCount ={}", labelCount);

                                if(labelCount==0){
                                    continue;
                                }
                                doEsUpateRecursion(0, labelCount, lastupdatetime, labelObjectId, labelId, schObjJoinEntity, searchObj.getString("number"), dataType,mqFlag,labelIdByMq,labelObjectIdByMq,null);

                            }
                        }
                    }
                    //此处更新上一次更新时间
                    if(!HRStringUtils.equals("1", mqFlag)){
                        // A new row is inserted on every non-MQ run instead of updating the old
                        // one. The lookup above still picks the latest one through its descending
                        // sort.
                        DynamicObject dynamicObject = baseServiceHelper.generateEmptyDynamicObject();
                        dynamicObject.set("searchobjid", searchObj.getPkValue());
                        dynamicObject.set("entitynumber", schObjJoinEntity.getEntityAlias());
                        dynamicObject.set("lastupdatetime", currentDate);
                        baseServiceHelper.saveOne(dynamicObject);
                    }

                    LOGGER.info("labelSynESByLastUpdateTime end & start-syncLbSgtDataByTread");
                    //同步完写入标签推荐数据
                    HRComplexObjContext complexObjContext = HRContextCache.getComplexObjContext(searchObj.getLong("id"));
                    LabelSgtService.syncLbSgtDataByTread(complexObjContext,searchObj.getLong("id"));


                }
            }
        }

    }

    /**
     * Pages through one pair's label results, 5000 per call, and passes each page's sort values as
     * the cursor for the next call. The business ids of each page are pushed as LABEL_UPDATE
     * deltas. Recursion continues while count > start + 5000. For example, count 12000 runs start
     * 0, 5000 and 10000, then stops because 12000 > 15000 is false: three pages, one stack frame
     * each.
     */
    private static void doEsUpateRecursion(int start, int count, Date lastupdatetime, Long labelObjectId, Long labelId, SchObjJoinEntity schObjJoinEntity, String searchObjNumber, DataTypeEnum dataType, String mqFlag, Long labelIdByMq, Long labelObjectIdByMq,Object[] objSortValues) {
        try {
            Map<String, Object> filters = Maps.newHashMapWithExpectedSize(16);
            if (lastupdatetime != null) {
                filters.put("lastUpdateTime", lastupdatetime);
            }

            Map<String, Object> getLabelResult = Maps.newHashMapWithExpectedSize(16);
            // The callers in this class pass mqFlag "1" only for the matching pair, so the inner
            // check holds on every MQ call made here.
            if (HRStringUtils.equals("1", mqFlag)) {
                if(labelIdByMq.equals(labelId) && labelObjectIdByMq.equals(labelObjectId)){
                    getLabelResult = LabelService.getLabelResult(labelObjectId, labelId,null, 5000,objSortValues);
                    boolean isSuccess = (Boolean)getLabelResult.get("success");
                    if(!isSuccess){
                        throw new KDBizException((String) getLabelResult.get("msg"));
                    }
                }
            } else {
                getLabelResult = LabelService.getLabelResult(labelObjectId, labelId,filters, 5000,objSortValues);
                boolean isSuccess = (Boolean)getLabelResult.get("success");
                if(!isSuccess){
                    throw new KDBizException((String) getLabelResult.get("msg"));
                }
            }


            ArrayList<Map<String, Object>> labelResultList = (ArrayList<Map<String, Object>>) getLabelResult.get("resultList");
            LOGGER.info("getLabelResult resultList={}", labelResultList);

            // Grouping only serves to get the distinct business ids of this page.
            Map<Object,List<Map<String,Object>>> idGroupMap = labelResultList.stream().collect(Collectors.groupingBy(labelResult -> labelResult.get("id")));
            Set<Object> businessIds = idGroupMap.keySet();
            // 推送es的业务实体主键，看下字段类型，集合必须和es中的类型保持一致
            if(dataType.getDataTypeKey().equals(DataTypeEnum.STRING.getDataTypeKey())) {
                HashSet<String> strBusinessId = Sets.newHashSetWithExpectedSize(16);

                for (Object businessId : businessIds) {
                    strBusinessId.add(String.valueOf(businessId));
                }

                SearchObjDataTransService.deltaUpdateDate(searchObjNumber,schObjJoinEntity.getEntityNumber(), EnumDataChangeType.LABEL_UPDATE.getType(),new ArrayList<>(strBusinessId));



            } else {
                HashSet<Long> longBusinessId = Sets.newHashSetWithExpectedSize(16);
                for (Object businessId : businessIds) {
                    longBusinessId.add(Long.valueOf((String) businessId));
                }

                SearchObjDataTransService.deltaUpdateDate(searchObjNumber,schObjJoinEntity.getEntityNumber(), EnumDataChangeType.LABEL_UPDATE.getType() ,new ArrayList<>(longBusinessId));
            }

            // Only an array value becomes the next cursor; otherwise null is passed to the next
            // call.
            Object  objSortValuesObj = getLabelResult.get("objSortValues");

            Object[] curSortValObjArr = null;
            if(objSortValuesObj !=null){
                if(objSortValuesObj.getClass().isArray()){
                    //说明有值
                    curSortValObjArr = (Object[])objSortValuesObj;
                }
            }
            LOGGER.info("getLabelResult curSortValObjArr={}",curSortValObjArr);
            if (count > start + 5000) {

                doEsUpateRecursion(start + 5000, count, lastupdatetime, labelObjectId, labelId, schObjJoinEntity,searchObjNumber,dataType,mqFlag,labelIdByMq,labelObjectIdByMq,curSortValObjArr);

            }
        } catch (Exception exception) {
            LOGGER.error("doEsUpateRecursion error", exception);
            throw exception;
        }
    }

}
