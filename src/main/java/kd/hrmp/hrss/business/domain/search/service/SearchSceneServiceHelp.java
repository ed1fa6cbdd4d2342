/*
 * Static helpers behind the search scene configuration, covering four jobs. They convert search
 * type and search mode values through their enums, and build range models and prompt texts from
 * comma-separated fields. They keep the dynamic form control records of the remote hrcs service in
 * step with a scene's search pages and entry rows. They add and remove rows of the form view's
 * sceneentryentity grid from tree node ids and the JSON lists held in the page cache. They also
 * collect the fields, entities and label entities that scenes of one search object use. The four
 * static HRBaseServiceHelper fields are the shared state; addFieldEntry and deleteFieldEntry need
 * the searchEntityCach, searchFieldCach and searchFieldLabelCach page cache keys to be filled
 * first.
 */
package kd.hrmp.hrss.business.domain.search.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;
import kd.hrmp.hrss.common.constants.search.RangeEntityModel;
import kd.hrmp.hrss.common.constants.search.SearchFieldLabelVO;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.constants.search.SearchSceneConstants;
import kd.hrmp.hrss.common.enums.SearchModeEnum;
import kd.hrmp.hrss.common.enums.SearchSceneEnum;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.common.searchscene.FieldType;

/**
 * Holds only static members; implementing the constants interface lets its constants be used here
 * without qualification.
 */
public class SearchSceneServiceHelp implements SearchSceneConstants {

    /**
     * Used by the dynamic form control sync methods, which log failures rather than throw, and by
     * usedLabelEntity.
     */
    private static final Log LOG = LogFactory.getLog(SearchSceneServiceHelp.class);

    // 搜索类型映射枚举
    public static String getSearchTypeValue(String key) {
        return SearchSceneEnum.getValue(key);
    }

    /**
     * Reverse lookup of getSearchTypeValue: turns a stored value back into the enum key.
     */
    public static String getSearchTypeKey(String value) {
        return SearchSceneEnum.getKey(value);
    }

    /**
     * Value-to-key lookup for search modes, applied element by element in mappingString.
     */
    public static String getSearchModeKey(String value) {
        return SearchModeEnum.getKey(value);
    }

    public static String getSearchModeValue(String key) {
        return SearchModeEnum.getValue(key);
    }

    /**
     * Each helper is bound to one entity name when the class loads, and the static methods below
     * share it to query and load records of that entity.
     */
    private static HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrss_schobjjoinentity");
    private static HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
    private static HRBaseServiceHelper searchSceneHelper = new HRBaseServiceHelper("hrss_searchscene");
    private static HRBaseServiceHelper searchConfigHelper = new HRBaseServiceHelper("hrss_searchconfig");

    /**
     * 通过数据构建范围对象
     *
     * @param rangeType
     * @param name
     * @param entityOrField
     * @param rangeNumber
     * @param searchMode
     * @param inputPrompt
     * @return
     */
    public static SearchRangeModel getSearchRangeModel(
            String rangeType, OrmLocaleValue name, String entityOrField, String rangeNumber, String searchMode, OrmLocaleValue inputPrompt) {
        // Builds one range model whose entity list pairs the i-th display name, i-th range number
        // and i-th search mode taken from three parallel comma lists.
        SearchRangeModel srm = new SearchRangeModel();
        srm.setRangeType(rangeType);
        srm.setName(AnalyseObjectUtil.getLocaleString(name));
        srm.setInputPrompt(AnalyseObjectUtil.getLocaleString(inputPrompt));
        // Sixteen is only a capacity hint; the list grows to the number of entityOrField parts.
        List<RangeEntityModel> list = Lists.newArrayListWithExpectedSize(16);
        String[] entityOrFields = getSplitString(entityOrField);
        String[] rangeNumbers = getSplitString(rangeNumber);
        // The first character of searchMode is dropped before splitting, so ",m1,m2" becomes the
        // list m1, m2; a null searchMode throws NullPointerException and an empty one throws
        // StringIndexOutOfBoundsException.
        String[] searchModes = getSplitString(searchMode.substring(1));
        // The loop length comes from entityOrFields alone, so rangeNumbers and searchModes must
        // have at least as many parts or an ArrayIndexOutOfBoundsException is thrown; extra parts
        // in them are ignored.
        for (int i = 0; i < entityOrFields.length; i++) {
            RangeEntityModel rem = new RangeEntityModel();
            rem.setSearchMode(searchModes[i]);
            rem.setDisplayName(entityOrFields[i]);
            rem.setRangeNumber(rangeNumbers[i]);
            list.add(rem);
        }
        srm.setRangeEntityList(list);
        return srm;
    }

    /**
     * 通过逗号切割字符串
     *
     * @param value
     * @return
     */
    public static String[] getSplitString(String value) {
        // String.split treats the comma as a regex and drops trailing empty parts, so "a,b," gives
        // two parts, while "" gives one empty part and null throws NullPointerException.
        return value.split(",");
    }

    @ExcludeFromJacocoGeneratedReport
    public static String mappingString(String value) {
        // Maps each comma part to its search mode key and joins the keys back with commas, e.g.
        // "v1,v2" becomes "k1,k2"; if a lookup returns null, StringBuilder appends the text null.
        String[] splitString = getSplitString(value);
        StringBuilder sbr = new StringBuilder();
        for (String str : splitString) {
            sbr.append(SearchSceneServiceHelp.getSearchModeKey(str)).append(",");
        }
        // Strips the separator appended after the last element.
        return HRStringUtils.substringBeforeLast(sbr.toString(), ",");
    }

    /**
     * 用来处理 searchscene schobjqueryfield.fieldalias 的业务
     * <p>
     * <p>
     * 属性过滤部分：此方法顾名思义 他就是过滤 若是scene 中的属性的字段 和schobjqueryfield表中的fieldalias 或者rangnumber的若是重复则不需要加载
     *
     * @param
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Map<String, String>> getFilterResult(List<Map<String, String>> querySelect, DynamicObjectCollection collection, boolean isFields) {
        // Keeps the querySelect maps whose alias is not yet used as a range number by any row of
        // the collection; the input list is left unchanged and the output keeps its order.
        List<Map<String, String>> result = Lists.newArrayListWithExpectedSize(16);
        // 收集SearchScene 已存在的 fildAlias (一行可有多个逗号分隔的范围编码)
        List<String> rangeNumbers = collection.stream().flatMap(dyn -> {
            String rangeNumber = dyn.getString("rangenumber");
            return Arrays.stream(getSplitString(rangeNumber));
        }).collect(Collectors.toList());
        // The flag picks which map key is compared: field aliases for field ranges, entity aliases
        // for entity ranges.
        String key = isFields ? "fieldAlias" : "entityAlias";
        // 过滤已存在的属性
        for (Map<String, String> map : querySelect) {
            // Matching uses String equality through a linear List.contains; a map without the
            // chosen key yields null, which never matches because split never returns null
            // elements.
            if (rangeNumbers.contains(map.get(key))) {
                continue;
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 保存前验证
     *
     * @param type
     * @param name
     * @param inputprompt
     * @param collection
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getVerificationText(Object type, Object name, Object inputprompt, DynamicObjectCollection collection) {
        // Builds a prompt that starts with the "please fill in as required" text and appends each
        // missing item followed by the enumeration mark, then strips the final mark.
        StringBuilder sbr = new StringBuilder(ResManager.loadKDString("请按要求填写", "SearchSceneServiceHelp_0", "hrmp-hrss-business", new Object[0]));
        // type is only null-checked, so any non-null value counts as filled.
        if (null == type) {
            sbr.append(ResManager.loadKDString("“范围类型”", "SearchSceneServiceHelp_1", "hrmp-hrss-business", new Object[0])).append("、");
        }
        // name and inputprompt are cast to OrmLocaleValue, so another type throws
        // ClassCastException; a value counts as missing when it has no locale entries or its
        // current-locale text is empty.
        if (((OrmLocaleValue) name).size() == 0 || ((OrmLocaleValue) name).getLocaleValue().isEmpty()) {
            sbr.append(ResManager.loadKDString("“搜索范围名称”", "SearchSceneServiceHelp_2", "hrmp-hrss-business", new Object[0])).append("、");
        }
        if (((OrmLocaleValue) inputprompt).size() == 0 || ((OrmLocaleValue) inputprompt).getLocaleValue().isEmpty()) {
            String errorTip = ResManager.loadKDString("”默认搜索提示文案”、","SearchSceneServiceHelp_9","hrmp-hrss-business",new Object[0]);
            sbr.append(errorTip);
        }
        // With rows present, the search mode item is appended at most once: the first row without
        // a searchmode adds it and the loop breaks.
        if (collection.size() != 0) {
            for (DynamicObject dyn : collection) {
                if (null != dyn.get("searchmode")) {
                    continue;
                }
                sbr.append(ResManager.loadKDString("“搜索方式”", "SearchSceneServiceHelp_5", "hrmp-hrss-business", new Object[0])).append("、");
                break;
            }
        } else {
            sbr.append(ResManager.loadKDString("“名称”", "SearchSceneServiceHelp_3", "hrmp-hrss-business", new Object[0])).append("、");
            sbr.append(ResManager.loadKDString("”搜索方式“", "SearchSceneServiceHelp_4", "hrmp-hrss-business", new Object[0])).append("、");
        }

        return HRStringUtils.substringBeforeLast(sbr.toString(), "、");
    }

    /**
     * Overload for the scene's basic data: checks name like the method above, only null-checks
     * category and type, and ends the message with a full stop.
     */
    public static String getVerificationText(Object name, Object category, Object type) {
        StringBuilder sbr = new StringBuilder(ResManager.loadKDString("请先填写","SearchSceneServiceHelp_6","hrmp-hrss-business",new Object[0]));
        if (((OrmLocaleValue) name).size() == 0 || ((OrmLocaleValue) name).getLocaleValue().isEmpty()) {
            sbr.append(ResManager.loadKDString("“名称”", "SearchSceneServiceHelp_3", "hrmp-hrss-business", new Object[0])).append("、");
        }
        if (null == category) {
            sbr.append(ResManager.loadKDString("“默认搜索分类”","SearchSceneServiceHelp_7","hrmp-hrss-business",new Object[0])).append("、");
        }
        if (null == type) {
            sbr.append(ResManager.loadKDString("“默认搜索条件间关系”","SearchSceneServiceHelp_8","hrmp-hrss-business",new Object[0])).append("、");
        }
        return HRStringUtils.substringBeforeLast(sbr.toString(), "、") + "。";
    }

    /**
     * 拼接 对应的属性 id
     *
     * @param collection 系统选择的实体
     * @param key        要拼接的 key
     * @return
     */
    public static String spliceStringNoMapping(DynamicObjectCollection collection, String key) {
        // Joins each row's value for key with commas, without the enum mapping that mappingString
        // applies; a row whose value is null contributes the text null.
        StringBuilder sbr = new StringBuilder();
        for (DynamicObject dyn : collection) {
            sbr.append(dyn.getString(key)).append(",");
        }
        return HRStringUtils.substringBeforeLast(sbr.toString(), ",");
    }

    /**
     * 检测是否所有实体都已设置搜索方式
     *
     * @param collection 实体集合
     * @return
     */
    public static boolean checkEntity(DynamicObjectCollection collection) {
        // Returns true for an empty collection and false at the first row without a searchmode;
        // this is the same condition that makes getVerificationText report the search mode item.
        for (DynamicObject dyn : collection) {
            if (null == dyn.get("searchmode")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 权限页面 number
     *
     * @param searchSceneId
     * @return
     */
    public static Set<String> getSearchPageNumber(Long searchSceneId) {

        // Reads the scene's multi-select searchpage field, loads the referenced search config
        // records and returns their basedatafield numbers; when the scene has no pages, the empty
        // set created here is returned.
        Set<String> set = Sets.newHashSetWithExpectedSize(16);
        DynamicObject searchSceneDy = searchSceneHelper.queryOne("id,name,number,searchpage", searchSceneId);
        DynamicObjectCollection searchPageColl = searchSceneDy.getDynamicObjectCollection("searchpage");
        if (searchPageColl != null && searchPageColl.size() > 0) {
            // Collecting into a set removes repeated page ids before the batch load.
            Set<Long> searchPageIds = searchPageColl.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
            DynamicObject[] dynamicObjects = searchConfigHelper.loadDynamicObjectArray(searchPageIds.toArray());
            // Replaces the empty set with the numbers of the loaded configs; repeated numbers
            // collapse.
            set = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("basedatafield.number")).collect(Collectors.toSet());
        }
        return set;
    }

    /**
     * 通过搜索场景获取页面number集合
     *
     * @param searchSceneIds
     * @return
     */
    public static Set<String> getSearchPageNumberList(List<Object> searchSceneIds) {
        Set<String> set = Sets.newHashSetWithExpectedSize(16);
        // Same lookup as getSearchPageNumber for many scenes at once: one query for all scenes,
        // then one config load per scene, with the numbers united into a single set.
        DynamicObject[] searchSceneDys = searchSceneHelper.query("id,name,number,searchpage", new QFilter[]{new QFilter("id", "in", searchSceneIds)});
        for (DynamicObject searchSceneDy : searchSceneDys) {
            DynamicObjectCollection searchPageColl = searchSceneDy.getDynamicObjectCollection("searchpage");
            if (searchPageColl != null && searchPageColl.size() > 0) {
                Set<Long> searchPageIds = searchPageColl.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
                DynamicObject[] dynamicObjects = searchConfigHelper.loadDynamicObjectArray(searchPageIds.toArray());
                set.addAll(Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("basedatafield.number")).collect(Collectors.toSet()));
            }
        }
        return set;
    }

    /**
     * 动态表单控制列表配置
     *
     * @param searchSceneIds
     */
    @ExcludeFromJacocoGeneratedReport
    public static void removeDynamicFormControl(List<Object> searchSceneIds) {
        //1.计算是否存在表单对应实体
        Set<String> searchPageNumberSet = getSearchPageNumberList(searchSceneIds);
        // No page numbers means no control records to remove, so the remote call is skipped.
        if (searchPageNumberSet.size() == 0) {
            return;
        }
        // Calls batchRemove of the hrcs dynamic form control service with the whole number set as
        // its single argument; the result is cast to OperationResult.
        OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                "batchRemove", new Object[]{searchPageNumberSet});
        // A failed removal is only logged; the caller gets no signal.
        if (result.isSuccess()) {
            LOG.info("searchScene removeDynamicFormControl success,number:{} ", searchPageNumberSet);
        } else {
            LOG.error("searchScene removeDynamicFormControl fail,number:{} ", searchPageNumberSet);
        }
    }

    /**
     * 动态表单权限列表配置
     *
     * @param searchSceneId
     */
    @ExcludeFromJacocoGeneratedReport
    public static void addDynamicFormControl(Long searchSceneId) {
        //1.计算是否存在表单对应实体
        Set<String> searchPageNumberSet = getSearchPageNumber(searchSceneId);
        // A scene without search pages has no control record to maintain.
        if (searchPageNumberSet.size() == 0) {
            return;
        }
        //2.批量创建表单配置实体
        DynamicObject searchSceneDy = searchSceneHelper.queryOne("id,name,number,searchpage,sceneentryentity,sceneentryentity.searchfieldtype,sceneentryentity.queryfield", searchSceneId);
        DynamicObjectCollection sceneEntity = searchSceneDy.getDynamicObjectCollection("sceneentryentity");
        // A scene whose entry rows were all removed loses its control records: the records of its
        // pages are deleted instead of saved.
        if (sceneEntity == null || sceneEntity.size() == 0) {
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                    "batchRemove", new Object[]{searchPageNumberSet});
            if (result.isSuccess()) {
                LOG.info("searchScene batchRemove success,number:{} ", searchPageNumberSet);
            } else {
                LOG.error("searchScene batchRemove fail,{}", result.toString());
            }
            return;
        }
        // Existing control records come back keyed by page number; setEntry uses a missing key to
        // decide between creating and updating.
        Map<String, DynamicObject> objectMap = (Map<String, DynamicObject>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                "batchGetForMap", new Object[]{searchPageNumberSet});
        DynamicObjectCollection newCollection = new DynamicObjectCollection();
        DynamicObjectCollection updateCollection = new DynamicObjectCollection();
        MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
        // Each page goes into either the new or the update collection; the field map is built from
        // the same scene entries for every page, so all pages get the same entry rows.
        for (String searchPageNumber : searchPageNumberSet) {
            setEntry(sceneEntity, searchPageNumber, objectMap, newCollection, updateCollection,entityTypeUtil);
        }
        // New and changed records are saved in two separate batchSave calls; a failure of one is
        // logged and does not stop the other.
        if (newCollection.size() > 0) {
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                    "batchSave", new Object[]{newCollection});
            if (result.isSuccess()) {
                LOG.info("searchScene newCollection success,number:{} ", searchPageNumberSet);
            } else {
                LOG.error("searchScene newCollection fail,{}", result.toString());
            }
        }
        if (updateCollection.size() > 0) {
            OperationResult result = (OperationResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDynamicFormControlService",
                    "batchSave", new Object[]{updateCollection});
            if (result.isSuccess()) {
                LOG.info("searchScene updateCollection success,number:{} ", searchPageNumberSet);
            } else {
                LOG.error("searchScene updateCollection fail,{}", result.toString());
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static void setEntry(DynamicObjectCollection sceneEntry, String searchPageNumber, Map<String, DynamicObject> objectMap,
                                 DynamicObjectCollection newCollection, DynamicObjectCollection updateCollection,MainEntityTypeUtil entityTypeUtil) {
        // Creates a new hrcs_dynaformctrl record when the page has none yet, otherwise reuses the
        // fetched record; either way the record is queued before its entries are rebuilt, so later
        // changes to it still reach the save.
        DynamicObject dynFormCtrl = objectMap.get(searchPageNumber);
        if (dynFormCtrl == null) {
            HRBaseServiceHelper hrBaseServiceHelper = HRBaseServiceHelper.create("hrcs_dynaformctrl");
            dynFormCtrl = hrBaseServiceHelper.generateEmptyDynamicObject();
            HRBaseServiceHelper entityObject = new HRBaseServiceHelper("bos_entityobject");
            // The page number is used as the primary key of bos_entityobject; the record found
            // becomes the entity type, and its bizappid id becomes the app.
            DynamicObject dynamicObject = entityObject.queryOne("bizappid", searchPageNumber);
            dynFormCtrl.set("entitytype", dynamicObject);
            dynFormCtrl.set("app", dynamicObject.get("bizappid.id"));
            newCollection.add(dynFormCtrl);
        } else {
            updateCollection.add(dynFormCtrl);
        }
        // Because the record is already queued, a null entry collection still saves the record,
        // only without rebuilding its entries.
        if (sceneEntry == null) {
            return;
        }
        // Keys are field aliases and values carry number, name and, for base data fields,
        // baseDataNum and bucafunc.
        Map<String, Map<String, String>> fieldMap = getBaseDataCtrlMap(sceneEntry,entityTypeUtil);
        // Collects the base data entity numbers so their bos_entityobject records can be fetched
        // in one query.
        List<String> numberList = Lists.newArrayListWithExpectedSize(fieldMap.size());
        for (Map<String, String> value : fieldMap.values()) {
            if (value.get("baseDataNum") != null) {
                numberList.add(value.get("baseDataNum"));
            }
        }
        HRBaseServiceHelper entityObject = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject[] dynamicObjectArray = entityObject.query("id", new QFilter[]{new QFilter("id", "in", numberList)});
        // Indexes the fetched entity objects by id so each row can look up its bdtype.
        Map<String, DynamicObject> boMap = Arrays.stream(dynamicObjectArray).collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));
        DynamicObjectCollection entryEntity = dynFormCtrl.getDynamicObjectCollection("entryentity");
        // Clearing first makes the record mirror only the current scene fields; rows from earlier
        // saves are dropped.
        entryEntity.clear();
        DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
        for (Map.Entry<String, Map<String, String>> stringMapEntry : fieldMap.entrySet()) {
            String key = stringMapEntry.getKey();
            Map<String, String> value = stringMapEntry.getValue();
            // One row per field: propkey holds the alias and propname the field name.
            DynamicObject entryDyna = new DynamicObject(dynamicObjectType);
            entryDyna.set("propkey", key);
            entryDyna.set("propname", value.get("name"));
            // Enum fields have no baseDataNum and get no bdtype; among base data fields, only
            // those of bos_org also carry the organisation function.
            if (value.get("baseDataNum") != null) {
                entryDyna.set("bdtype", boMap.get(value.get("baseDataNum")));
                String baseDataNum = value.get("baseDataNum");
                if (HRStringUtils.equals(baseDataNum, "bos_org")) {
                    entryDyna.set("bucafunc", value.get("bucafunc"));
                }
            }
            // Rows built here are flagged as not system preset.
            entryDyna.set("issyspreset", "0");
            entryEntity.add(entryDyna);
        }

    }


    @ExcludeFromJacocoGeneratedReport
    private static Map<String, Map<String, String>> getBaseDataCtrlMap(DynamicObjectCollection sceneEntry,MainEntityTypeUtil entityTypeUtil) {
        // Works in two passes: first it keeps the scene entries whose query field is an enum or a
        // base data field, then it reloads those fields to build the map.
        Map<String, Map<String, String>> fieldMap = Maps.newHashMapWithExpectedSize(sceneEntry.size());
        List<DynamicObject> ctrlList = Lists.newArrayListWithExpectedSize(sceneEntry.size());
        // Entries without a query field id are dropped after the batch load, because their id
        // finds no match in queryFields.
        List<Long> queryFieldIds = sceneEntry.stream().map(dy -> dy.getLong("queryfield.id")).collect(Collectors.toList());
        DynamicObject[] queryFieldArray = queryFieldHelper.loadDynamicObjectArray(queryFieldIds.toArray());
        // Only alias, complex type, value type and control type are copied; that is all the
        // filtering pass reads.
        Map<Long, SchObjQueryField> queryFields = Maps.newHashMapWithExpectedSize(queryFieldArray.length);
        for (DynamicObject queryFieldDy : queryFieldArray) {
            SchObjQueryField queryField = new SchObjQueryField();
            queryField.setFieldAlias(queryFieldDy.getString("fieldalias"));
            queryField.setComplexType(queryFieldDy.getString("complextype"));
            queryField.setValueType(queryFieldDy.getString("valuetype"));
            queryField.setControlType(queryFieldDy.getString("controltype"));
            queryFields.put(queryFieldDy.getLong("id"), queryField);
        }
        for (DynamicObject dynamicObject : sceneEntry) {
            long queryFieldId = dynamicObject.getLong("queryfield.id");
            SchObjQueryField schObjQueryField = queryFields.get(Long.valueOf(queryFieldId));
            if (schObjQueryField == null){
                continue;
            }
            String complexType = schObjQueryField.getComplexType();
            String controlType = schObjQueryField.getControlType();
            String searchFieldType = "";
            // Combo and multi-combo controls count as enum fields.
            if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) ||
                    HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())) {
                searchFieldType = FieldType.ENUM.getValue();
            }
            // A base data complex type whose alias ends in name, number or id counts as base data,
            // and this test runs after the enum test, so it wins when both apply.
            if (AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(schObjQueryField.getFieldAlias())) {
                searchFieldType = FieldType.BASE_DATA.getValue();
            }
            // Every other field type gets no control entry.
            if (!HRStringUtils.equals(searchFieldType, FieldType.BASE_DATA.getValue())
                    && !HRStringUtils.equals(searchFieldType, FieldType.ENUM.getValue())) {
                continue;
            }
            ctrlList.add(dynamicObject);
        }
        List<Long> searchFieldIdList = ctrlList.stream().map(dy -> dy.getLong("queryfield.id")).collect(Collectors.toList());
        // Reloaded because the second pass needs fieldname, entitynumber and fieldpath, which the
        // first pass did not copy.
        DynamicObject[] dynamicObjects = queryFieldHelper.loadDynamicObjectArray(searchFieldIdList.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String name = dynamicObject.getString("fieldname");
            String fieldAlias = dynamicObject.getString("fieldalias");
            String complexType = dynamicObject.getString("complextype");
            String entityNumber = dynamicObject.getString("entitynumber");
            String fieldPath = dynamicObject.getString("fieldpath");
            String orgFunc = "";
            // Base data path: finds the base data entity number, then trims the last segment from
            // alias and path, e.g. alias "dept.org.id" becomes "dept.org" and path
            // "e1.dept.org.id" becomes "e1.dept.org".
            if (AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(fieldAlias)) {
                Map<String, String> baseDataNumAndPkType = AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
                String baseDataNum = baseDataNumAndPkType.get("baseDataNum");
                fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf("."));
                fieldPath = fieldPath.substring(0, fieldPath.lastIndexOf("."));
                String number = fieldPath;
                // Removes the owning entity prefix so only the property path is left:
                // "e1.dept.org" becomes "dept.org".
                if (fieldPath.contains(entityNumber+".")){
                    number = fieldPath.replaceAll(entityNumber + ".", "");
                }
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                IDataEntityProperty property = null;
                // For a two-segment path, the first segment must be a BasedataProp of the main
                // entity (otherwise ClassCastException); the second segment is then found on that
                // base data entity type, and further segments are not read.
                if (number.contains(".")){
                    String[] split = number.split("\\.");
                    IDataEntityProperty iDataEntityProperty = mainEntityType.getProperties().get(split[0]);
                    MainEntityType mainEntityTypeSub = MetadataServiceHelper.getDataEntityType(((BasedataProp) iDataEntityProperty).getBaseEntityId());
                    property = mainEntityTypeSub.findProperty(split[1]);
                }else {
                    property = mainEntityType.findProperty(number);
                }
                // Only organisation properties supply an org function; for all other properties it
                // stays empty.
                if(property instanceof OrgProp) {
                    OrgProp orgProp = (OrgProp)property;
                    orgFunc = orgProp.getOrgFunc();
                }
                // The map is keyed by the trimmed alias, so several suffix fields of one base
                // data, such as its name and its id, share one key and the last one loaded wins.
                fieldMap.put(fieldAlias,genMap(fieldAlias,name,baseDataNum,orgFunc));
            } else {
                // Enum fields get only number and name, so setEntry sees no baseDataNum for them.
                fieldMap.put(fieldAlias,genMap(fieldAlias,name));
            }
        }

        return fieldMap;
    }

    /**
     * Pure suffix test, so "org.name" and "org.id" pass, and so does "valid", which ends in "id";
     * a null argument throws NullPointerException.
     */
    private static boolean isBaseDataEnd(String number) {
        return (number.endsWith("name") || number.endsWith("number") || number.endsWith("id"));
    }


    /**
     * Base data entry carrying the entity number and org function read by setEntry.
     */
    private static Map<String, String> genMap(String number, String name, String baseDataNum,String orgFunc) {
        Map<String, String> map = new HashMap<>(4);
        map.put("number", number);
        map.put("name", name);
        map.put("baseDataNum", baseDataNum);
        map.put("bucafunc", orgFunc);
        return map;
    }

    /**
     * Enum entry; the absent baseDataNum key reads as null in setEntry.
     */
    private static Map<String, String> genMap(String number, String name) {
        Map<String, String> map = new HashMap<>(4);
        map.put("number", number);
        map.put("name", name);
        return map;
    }

    /**
     *  获取所有搜索场景
     *
     * @return
     */
    public static DynamicObject[] getAllSearchScene() {
        // An empty filter array loads every search scene record.
        return searchSceneHelper.loadDynamicObjectArray(new QFilter[0]);
    }

    /**
     *  获取指定搜索场景
     *
     * @return
     */
    public static DynamicObject getSearchSceneById(Object pkvalue) {
        return searchSceneHelper.queryOne(pkvalue);
    }

    /**
     * @description 配置时使用，通过已配置的排序顺序，对面板待查询属性排序
     * @param schObjQueryFields
     * @param searchSceneById
     * @return java.util.ArrayList<kd.hrmp.hrss.common.model.searchobj.SchObjQueryField>
     **/
    @ExcludeFromJacocoGeneratedReport
    public static ArrayList<SchObjQueryField> orderSchObjQueryFields(
            List<SchObjQueryField> schObjQueryFields,
            DynamicObject searchSceneById) {
        // Orders fields by the scene's entry rows: rows that reference a query field pull the
        // matching field forward, and all unmatched fields follow in their input order.
        DynamicObjectCollection dynamicObjectCollection = searchSceneById.getDynamicObjectCollection("sceneentryentity");
        ArrayList<SchObjQueryField> result = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String fieldSource = dynamicObject.getString("fieldsource");
            Long pkvalue = null;
            // Source "1" rows point to a query field, other rows to a label; a row without its
            // reference is skipped, and a primary key that is not a Long throws
            // ClassCastException.
            if (HRStringUtils.equals("1",fieldSource)){
                DynamicObject queryField = (DynamicObject)dynamicObject.get("queryfield");
                if (queryField == null){
                    continue;
                }
                pkvalue = (Long)queryField.getPkValue();
            }else{
                DynamicObject label = (DynamicObject)dynamicObject.get("label");
                if (label == null){
                    continue;
                }
                pkvalue = (Long)label.getPkValue();
            }
            for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                String queryFieldId = schObjQueryField.getId();
                // Only query field rows can match, so label rows never affect the order; a field
                // referenced by two rows is added twice.
                if ("1".equals(fieldSource)&&pkvalue.toString().equals(queryFieldId)) {
                    result.add(schObjQueryField);
                    break;
                }
            }
        }
        // Example: input fields A, B, C with rows referencing C then A gives C, A, B.
        List<String> orderedIds = result.stream().map(schObjQueryField -> schObjQueryField.getId()).collect(Collectors.toList());
        List<SchObjQueryField> addSchObjQueryField = schObjQueryFields.stream().filter(schObjQueryField -> !orderedIds.contains(schObjQueryField.getId())).collect(Collectors.toList());
        result.addAll(addSchObjQueryField);
        return result;
    }

    /**
     * 添加子加入到配置的entry
     * @param view
     * @param nodeId
     * @param parentId
     */
    public static void addFieldEntry(IFormView view, String nodeId, String parentId) {
        // 实体信息
        String entityCach = view.getPageCache().get("searchEntityCach");
        // The three page cache entries are JSON lists that must have been stored under these keys
        // before a tree node is added.
        List<SchObjJoinEntity> schObjJoinEntities = SerializationUtils
                .fromJsonStringToList(entityCach, SchObjJoinEntity.class);

        // 属性信息
        String fieldCach = view.getPageCache().get("searchFieldCach");
        List<SchObjQueryField> schObjQueryFields = SerializationUtils
                .fromJsonStringToList(fieldCach, SchObjQueryField.class);

        // 标签信息
        String labelCach = view.getPageCache().get("searchFieldLabelCach");
        List<SearchFieldLabelVO> labelCachs =
                SerializationUtils.fromJsonStringToList(labelCach, SearchFieldLabelVO.class);

        // Node ids have the form kind_id, so split[1] is the id; a parent id of the form entity_id
        // is reduced to its id, which later fills searchobjentityid.
        String[] split = nodeId.split("_");
        if (parentId.contains("entity_")) {
            parentId = parentId.split("_")[1];
        }
        // Entity node: adds every not-yet-added field and label of that entity; if no join entity
        // has the id, the alias and type stay empty.
        if (nodeId.startsWith("entity_")) {
            String entityId = split[1];
            String entityNumber = "";
            String entityType = "";
            for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {
                String id = schObjJoinEntity.getId();
                if (entityId.equals(id)) {
                    entityNumber = schObjJoinEntity.getEntityAlias();
                    entityType = schObjJoinEntity.getType();
                    break;
                }
            }
            // All writes happen between beginInit and endInit, and the grid is refreshed once at
            // the end by updateView.
            view.getModel().beginInit();
            for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                String entityAlias = "";
                // Main entity fields match by their entity number; fields of joined entities match
                // by the alias part before the first dot, e.g. "j1.name" gives "j1", and an alias
                // without a dot gives an empty string.
                if ("main".equals(entityType)) {
                    entityAlias = schObjQueryField.getEntityNumber();
                } else {
                    String fieldAlias = schObjQueryField.getFieldAlias();
                    if (fieldAlias.contains(".")) {
                        entityAlias = fieldAlias.substring(0, fieldAlias.indexOf("."));
                    }
                }
                if (entityNumber.equals(entityAlias)) {
                    LocaleString fieldName = schObjQueryField.getFieldName();
                    String id = schObjQueryField.getId();
                    // A field already added from an earlier node is skipped, so adding a parent
                    // after a child does not duplicate rows.
                    if(alreadyExist(id,view)){
                        continue;
                    }
                    String fieldAlias = schObjQueryField.getFieldAlias();
                    String complexType = schObjQueryField.getComplexType();
                    String controlType = schObjQueryField.getControlType();
                    String valueType = schObjQueryField.getValueType();
                    String baseDataNum = schObjQueryField.getBaseDataNum();
                    // createNewEntryRow returns the index of the new row, which each setValue
                    // below uses.
                    int count = view.getModel().createNewEntryRow("sceneentryentity");
                    view.getModel().setValue("fieldnumber", fieldAlias, count);
                    view.getModel().setValue("fieldtext", fieldName, count);
                    view.getModel().setValue("queryfield", schObjQueryField.getId(), count);
                    view.getModel().setValue("fieldsource", "1", count);
                    view.getModel().setValue("searchobjentityid", Long.valueOf(entityId), count);
                    // Works out searchfieldtype, and for base data also entitytype, from the
                    // field's control and value types.
                    setFieldType(view, count, fieldAlias, complexType, controlType, valueType, "searchfieldtype",baseDataNum);
                }
            }

            // Labels of the same entity follow the fields as source "2" rows with the fixed type
            // label.
            for (SearchFieldLabelVO labelVO : labelCachs) {
                String labelEntityNumber = labelVO.getEntityNumber();
                if(entityNumber.equals(labelEntityNumber) && !alreadyExistLabel(labelVO.getId().toString(), view)){
                    int count = view.getModel().createNewEntryRow("sceneentryentity");
                    view.getModel().setValue("fieldnumber", labelVO.getNumber(), count);
                    view.getModel().setValue("fieldtext", labelVO.getName(), count);
                    view.getModel().setValue("label", labelVO.getId(), count);
                    view.getModel().setValue("fieldsource", "2", count);
                    view.getModel().setValue("searchfieldtype", "label", count);
                    view.getModel().setValue("searchobjentityid", Long.valueOf(entityId), count);
                }
            }
            view.getModel().endInit();
        } else if (nodeId.contains("field")) {
            String fieldId = split[1];
            view.getModel().beginInit();
            for (SchObjQueryField schObjQueryField : schObjQueryFields) {
                String entityNumber = schObjQueryField.getEntityNumber();
                String id = schObjQueryField.getId();
                if(alreadyExist(id,view)){
                    continue;
                }
                if (fieldId.equals(id)) {
                    LocaleString fieldName = schObjQueryField.getFieldName();
                    String fieldAlias = schObjQueryField.getFieldAlias();
                    String complexType = schObjQueryField.getComplexType();
                    String controlType = schObjQueryField.getControlType();
                    String valueType = schObjQueryField.getValueType();
                    String baseDataNum = schObjQueryField.getBaseDataNum();
                    int count = view.getModel().createNewEntryRow("sceneentryentity");
                    view.getModel().setValue("fieldnumber", fieldAlias, count);
                    view.getModel().setValue("fieldtext", fieldName, count);
                    view.getModel().setValue("queryfield", schObjQueryField.getId(), count);
                    view.getModel().setValue("fieldsource", "1", count);
                    view.getModel().setValue("searchobjentityid", Long.valueOf(parentId), count);
                    setFieldType(view, count, fieldAlias, complexType, controlType, valueType, "searchfieldtype",baseDataNum);
                }
            }
            view.getModel().endInit();
        }else if(nodeId.contains("label")){
            String fieldId = split[1];
            view.getModel().beginInit();
            for (SearchFieldLabelVO schLabelVo : labelCachs) {
                Long id = schLabelVo.getId();
                if(alreadyExistLabel(id.toString(),view)){
                    continue;
                }
                if(fieldId.equals(id.toString())){
                    int count = view.getModel().createNewEntryRow("sceneentryentity");
                    view.getModel().setValue("fieldnumber", schLabelVo.getNumber(), count);
                    view.getModel().setValue("fieldtext", schLabelVo.getName(), count);
                    view.getModel().setValue("label", schLabelVo.getId(), count);
                    // The source is set as the integer 2 here, while the other branches use the
                    // string "2"; alreadyExistLabel compares against the string.
                    view.getModel().setValue("fieldsource", 2, count);
                    view.getModel().setValue("searchfieldtype", "label", count);
                    view.getModel().setValue("searchobjentityid", Long.valueOf(parentId), count);
                }
            }
            view.getModel().endInit();
        }
        // Refreshes the grid after all rows are written.
        view.updateView("sceneentryentity");
    }

    /**
     * 是否存在已经添加的节点
     * @param id
     * @param view
     * @return
     */
    private static boolean alreadyExist(String id, IFormView view) {
        // Scans all rows and returns true at the first source "1" row whose query field primary
        // key text equals id.
        boolean isAlreadyExist = false;
        String fieldId;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sceneentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String source = dynamicObject.getString("fieldsource");
            DynamicObject queryFieldDy = dynamicObject.getDynamicObject("queryfield");
            if(queryFieldDy != null){
                fieldId = dynamicObject.getDynamicObject("queryfield").getPkValue().toString();
                if(id.equals(fieldId) && "1".equals(source)){
                    isAlreadyExist = true;
                    return isAlreadyExist;
                }
            }
        }
        return isAlreadyExist;
    }

    /**
     * 是否存在添加的标签节点
     * @param id
     * @param view
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean alreadyExistLabel(String id,IFormView view){
        // Label counterpart of alreadyExist: only rows whose fieldsource string is "2" and whose
        // label primary key text equals id count.
        boolean isAlreadyExist = false;
        String fieldId;
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sceneentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String source = dynamicObject.getString("fieldsource");
            DynamicObject queryFieldDy = dynamicObject.getDynamicObject("label");
            if(queryFieldDy != null){
                fieldId = dynamicObject.getDynamicObject("label").getPkValue().toString();
                if(id.equals(fieldId) && "2".equals(source)){
                    isAlreadyExist = true;
                    return isAlreadyExist;
                }
            }
        }
        return isAlreadyExist;
    }
    /**
     * 初始化时使用 给控件赋值
     * @param view
     * @param index
     * @param fieldAlias
     * @param complexType
     * @param controlType
     * @param valueType
     * @param field
     * @param baseDataNum
     */
    public static void setFieldType(
            IFormView view, int index, String fieldAlias, String complexType, String controlType, String valueType, String field,String baseDataNum) {
        // The order of checks decides the type: combo controls give enum, then amount gives money,
        // then base data, then numeric value types give number, then boolean; so an amount control
        // with bigdecimal values is money, not number.
        if (HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue()) ||
                HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue())) {
            view.getModel().setValue(field, FieldType.ENUM.getValue(), index);
        } else if (HRStringUtils.equals(controlType, FieldControlType.AMOUNT.getValue())) {
            view.getModel().setValue(field, FieldType.MONEY.getValue(), index);
        } else if(AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(fieldAlias)){
            view.getModel().setValue(field, FieldType.BASE_DATA.getValue(), index);
            // Base data rows also get their base data entity number in entitytype, whatever column
            // name field holds.
            view.getModel().setValue("entitytype", baseDataNum, index);
        } else if(HRStringUtils.equals(valueType, "integer") || HRStringUtils.equals(valueType, "long")
                || HRStringUtils.equals(valueType, "bigdecimal")){
            view.getModel().setValue(field, FieldType.NUMBER.getValue(), index);
        } else if(HRStringUtils.equals(valueType, "boolean")){
            view.getModel().setValue(field, FieldType.BOOLEAN.getValue(), index);
        } else {
            // Any other value type is written to the field as it stands.
            view.getModel().setValue(field, valueType, index);
        }
    }

    /**
     * 根据配置节点删除对应entry中的数据
     * @param view
     * @param nodeId
     */
    @ExcludeFromJacocoGeneratedReport
    public static void deleteFieldEntry(IFormView view, String nodeId) {
        // 实体信息
        String entityCach = view.getPageCache().get("searchEntityCach");
        List<SchObjJoinEntity> schObjJoinEntities = SerializationUtils
                .fromJsonStringToList(entityCach, SchObjJoinEntity.class);

        // 属性信息
        String fieldCach = view.getPageCache().get("searchFieldCach");
        List<SchObjQueryField> schObjQueryFields =
                SerializationUtils.fromJsonStringToList(fieldCach, SchObjQueryField.class);

        // 标签信息
        String labelCach = view.getPageCache().get("searchFieldLabelCach");
        List<SearchFieldLabelVO> labelCachs =
                SerializationUtils.fromJsonStringToList(labelCach, SearchFieldLabelVO.class);
        // Row indexes are only collected during the scan and deleted in one call afterwards, so
        // deleting cannot shift the indexes still being read.
        String[] split = nodeId.split("_");
        HashSet<Integer> rowIndexList = Sets.newHashSetWithExpectedSize(16);

        // Entity node: removes its field rows and its label rows; every join entity with the id is
        // checked and the last match supplies the alias.
        if(nodeId.contains("entity")){
            String entityNumber = "";
            for (SchObjJoinEntity schObjJoinEntity : schObjJoinEntities) {
                String id = schObjJoinEntity.getId();
                if (id.equals(split[1])) {
                    entityNumber = schObjJoinEntity.getEntityAlias();
                }
            }
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sceneentryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String source = dynamicObject.getString("fieldsource");
                // Field rows match when their search object entity's entityAlias equals the node's
                // alias.
                if(HRStringUtils.equals("1", source)) {
                    DynamicObject queryFieldDy = dynamicObject.getDynamicObject("queryfield");
                    if (queryFieldDy != null) {
                        String number = dynamicObject.getDynamicObject("searchobjentityid").getString("entityAlias");
                        if (entityNumber.equals(number)) {
                            rowIndexList.add(i);
                        }
                    }
                }else{
                    // Every row whose source is not "1" is treated as a label row and matched
                    // against the label cache by id and entity number.
                    DynamicObject labelDy = dynamicObject.getDynamicObject("label");
                    if(labelDy != null){
                        // 标签删除，根据实体number进行删除
                        for (SearchFieldLabelVO labelVO : labelCachs) {
                            String labelEntityNumber = labelVO.getEntityNumber();
                            Long id = labelVO.getId();
                            if(id.toString().equals(labelDy.getPkValue().toString()) && labelEntityNumber.equals(entityNumber)){
                                rowIndexList.add(i);
                            }
                        }
                    }
                }
            }
        }else if(nodeId.contains("field")) {
            String fieldId = "";
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sceneentryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String source = dynamicObject.getString("fieldsource");
                DynamicObject queryFieldDy = dynamicObject.getDynamicObject("queryfield");
                if(queryFieldDy != null){
                    fieldId = dynamicObject.getDynamicObject("queryfield").getPkValue().toString();
                    if(split[1].equals(fieldId) && "1".equals(source)){
                        rowIndexList.add(i);
                    }
                }
            }
        } else if(nodeId.contains("label")){
            String fieldId = "";
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sceneentryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String source = dynamicObject.getString("fieldsource");
                DynamicObject queryFieldDy = dynamicObject.getDynamicObject("label");
                if(queryFieldDy != null){
                    fieldId = dynamicObject.getDynamicObject("label").getPkValue().toString();
                    if(split[1].equals(fieldId) && "2".equals(source)){
                        rowIndexList.add(i);
                    }
                }
            }
        }

        // The index set becomes a list in hash set iteration order.
        deleteEntryRows(view, new ArrayList<>(rowIndexList));
    }
    @ExcludeFromJacocoGeneratedReport
    public static void deleteEntryRows(IFormView view ,ArrayList<Integer> rowIndexList) {
        // Nothing is deleted for a null or empty list; otherwise the indexes are copied into the
        // int array that deleteEntryRows expects.
        if(!CollectionUtils.isEmpty(rowIndexList)){
            int[] indexArr = new int[rowIndexList.size()];
            for (int i = 0; i < rowIndexList.size(); i++) {
                indexArr[i] = rowIndexList.get(i);
            }
            view.getModel().deleteEntryRows("sceneentryentity", indexArr);
        }
    }

    /**
     * Returns the entity number of the first field with the given id, or null when none matches.
     */
    private static String getBaseDataNum(
            String id, List<SchObjQueryField> schObjQueryFields) {
        for (SchObjQueryField schObjQueryField : schObjQueryFields) {
            String objQueryFieldId = schObjQueryField.getId();
            if (id.equals(objQueryFieldId)) {
                return schObjQueryField.getEntityNumber();
            }
        }
        return null;
    }

    /**
     * 通过待查询对象id检查他有没有被别的场景使用，若使用，不可删除
     *
     * @param searchObjectId 待查询对象id
     * @return 使用的字段名
     */
    public static HashSet<String> queryUsedField(Long searchObjectId) {
        //1. 获取使用了当前对象的搜索场景
        DynamicObject[] searchScene = searchSceneHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjectId)});
        HashSet<String> usedFields = Sets.newHashSetWithExpectedSize(16);
        //2. 收集使用到的属性
        ArrayList<Object> queryFieldIds = Lists.newArrayListWithCapacity(16);
        for (DynamicObject dynamicObject : searchScene) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sceneentryentity");
            // Inside forEach, return only ends the current row, like continue.
            dynamicObjectCollection.stream().forEach(searchField -> {
                String fieldSource = (String) searchField.get("fieldsource");
                if (HRStringUtils.equals("1", fieldSource)) {
                    DynamicObject queryField = searchField.getDynamicObject("queryfield");
                    if (queryField == null) {
                        return;
                    }
                    queryFieldIds.add(queryField.getPkValue());
                }

            });
            DynamicObjectCollection searchCollection = dynamicObject.getDynamicObjectCollection("searchentryentity");
            for (int i = 0; i < searchCollection.size(); i++) {
                String searchInfoType = searchCollection.get(i).getString("searchinfotype");
                String rangeNumber = searchCollection.get(i).getString("rangenumber");
                // A non-null range number always splits into at least one part, so an empty range
                // number adds an empty string to the set.
                String[] split = rangeNumber.split(",");
                if (HRStringUtils.equals(searchInfoType, SearchSceneEnum.FIELDS.getValue()) && split.length > 0) {
                    usedFields.addAll(Arrays.asList(split));
                }
            }
            DynamicObjectCollection filterCollection = dynamicObject.getDynamicObjectCollection("filterentryentity");
            // Filter rows of any type other than label each reference a query field whose id is
            // collected.
            for (DynamicObject dyn : filterCollection) {
                String fieldType = dyn.getString("fieldtype");
                if (!HRStringUtils.equals("label", fieldType)){
                    DynamicObject queryField = dyn.getDynamicObject("searchobjfield");
                    queryFieldIds.add(queryField.getPkValue());
                }

            }
        }
        DynamicObject[] queryFields = queryFieldHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", queryFieldIds)});
        // Adds the alias of each loaded field; the set removes duplicates with the range aliases.
        Arrays.stream(queryFields).forEach(searchField -> usedFields.add(searchField.getString("fieldAlias")));
        return usedFields;
    }

    /**
     * 通过待查询对象id检查他有没有被别的场景使用，若使用，不可删除
     *
     * @param searchObjectId 待查询对象id
     * @return 使用的实体
     */
    public static HashSet<String> queryUsedEntity(Long searchObjectId) {
        //1. 获取使用了当前对象的搜索场景
        DynamicObject[] searchScene = searchSceneHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjectId)});
        // Collects the entity aliases listed in entity-type range rows of the object's scenes;
        // unlike queryUsedField, no entity record is loaded.
        HashSet<String> usedEntity = Sets.newHashSetWithExpectedSize(16);
        //2. 收集使用到的实体
        for (DynamicObject dynamicObject : searchScene) {
            DynamicObjectCollection searchCollection = dynamicObject.getDynamicObjectCollection("searchentryentity");
            for (int i = 0; i < searchCollection.size(); i++) {
                String searchInfoType = searchCollection.get(i).getString("searchinfotype");
                String rangeNumber = searchCollection.get(i).getString("rangenumber");
                String[] split = rangeNumber.split(",");
                if (HRStringUtils.equals(searchInfoType, SearchSceneEnum.ENTITY.getValue()) && split.length>0) {
                    usedEntity.addAll(Arrays.asList(split));
                }
            }
        }

        return usedEntity;
    }

    /**
     * 通过待查询对象id检查有无被指定为标签主体的实体，若有，不可删除，返回主体实体的Number
     * @param searchObjectId 待查询对象id
     * @return 使用了标签的实体的Number
     */
    public static HashSet<String> usedLabelEntity(Long searchObjectId) {
        // Collects the entity numbers that label usage ties to the search object: label rows of
        // scenes, label fields in range rows, label filters and the weight formula.
        HashSet<String> usedLabelEntity = Sets.newHashSetWithExpectedSize(16);
        DynamicObject[] searchScene = searchSceneHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("searchobj", "=", searchObjectId)});
        List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance()
                .queryAndAssembleJoinEntities(searchObjectId);
        Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(
                entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
        // Without a main join entity the method returns the empty set at once, before scanning any
        // scene and before the weight configuration is consulted.
        if (!mainEntityBo.isPresent()) {
            return usedLabelEntity;
        }
        String mainEntityNumber = mainEntityBo.get().getEntityNumber(); // 主实体号码
        //2. 收集使用到的实体
        for (DynamicObject dynamicObject : searchScene) {
            // step1 收集搜索场景中配置的实体字段
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sceneentryentity");
            // Scene rows whose source is not "1" are label rows; each adds the entitynumber of its
            // search object entity, and rows without one are skipped.
            dynamicObjectCollection.stream().forEach(searchField -> {
                String fieldSource = (String)searchField.get("fieldsource");
                if (!HRStringUtils.equals("1", fieldSource)) {
                    DynamicObject searchEntity = searchField.getDynamicObject("searchobjentityid");
                    if (searchEntity == null){
                        return;
                    }
                    String entityNumber = searchEntity.getString("entitynumber");
                    usedLabelEntity.add(entityNumber);
                }
            });
            // step2 收集默认范围字段
            DynamicObjectCollection searchRangeEntry = dynamicObject.getDynamicObjectCollection("searchentryentity");
            for (DynamicObject searchRange: searchRangeEntry) {
                String rangeNumber = searchRange.getString("rangenumber");
                String[] split = rangeNumber.split(",");
                if (split!= null && split.length > 0) {
                    for (String field: split) {
                        // A label field with the label_ prefix belongs to the main entity; any
                        // other label field names its entity before the first dot, e.g. "j1.lbl"
                        // gives "j1".
                        if (LabelFieldUtil.isLabelField(field)) {
                            if (field.startsWith("label_")) {
                                usedLabelEntity.add(mainEntityNumber);
                            } else {
                                String entityNumber = field.substring(0, field.indexOf("."));
                                usedLabelEntity.add(entityNumber);
                            }
                        }
                    }
                }
            }
            // step3 收集过滤条件字段
            DynamicObjectCollection filterEntry = dynamicObject.getDynamicObjectCollection("filterentryentity");
            for (DynamicObject filterDy : filterEntry) {
                String fieldType = filterDy.getString("fieldtype");
                if (!HRStringUtils.equals("label", fieldType)){
                    continue;
                }
                String labelType = filterDy.getString("labeltype");
                // A label filter whose labeltype is not "1" names its own entity in labelentity.
                if (!HRStringUtils.equals("1", labelType)){
                    String labelEntity = filterDy.getString("labelentity");
                    usedLabelEntity.add(labelEntity);
                    continue;
                }
                // A labeltype "1" filter adds every join entity marked as search target, and the
                // break then leaves the remaining filter rows of this scene unexamined.
                for (SchObjJoinEntity joinEntity: joinEntities) {
                    if (joinEntity.isSearchTarget()){
                        usedLabelEntity.add(joinEntity.getEntityNumber()); //收集所有
                    }
                }
                break; // 找到一个就可以退出了，不必要继续找
            }

        }
        //收集使用到的实体（权重公式中）
        SearchWeightConfHelper.getInstance().getSearchWeightLabelEntity(usedLabelEntity, searchObjectId);
        LOG.info("usedLabelEntity={}", usedLabelEntity);
        return usedLabelEntity;
    }

    /**
     * 去重标签结果
     * @param gptLabelResult
     * @return
     */
    public static ArrayList<Map<String,Object>> distinctLabelResult(Map<String, Object> gptLabelResult) {
        // Expects resultList to be an ArrayList of maps whose labels entry, when present, is an
        // ArrayList of label maps; other types throw ClassCastException, and a missing resultList
        // throws NullPointerException in the loop.
        ArrayList<Map<String, Object>> resultList = (ArrayList<Map<String, Object>>)gptLabelResult.get("resultList");
        ArrayList<Map<String,Object>> distinctLabels = Lists.newArrayListWithCapacity(16);
        for (Map<String, Object> stringObjectMap : resultList) {
            Object labels = stringObjectMap.get("labels");
            if (labels!=null) {
                ArrayList<Map<String, Object>> labelList = (ArrayList<Map<String, Object>>) labels;
                distinctLabels.addAll(labelList);
            }
        }
        // 按 labelId 去重
        Comparator<Map<String, Object>> labelIdComparator =
                (left, right) -> ((Comparable) left.get("labelId")).compareTo(right.get("labelId"));
        distinctLabels = distinctLabels.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
                () -> new TreeSet<>(labelIdComparator)),
                ArrayList::new));
        return distinctLabels;
    }

    /**
     * 判断字段和实体是否匹配
     * @param fieldAlias
     * @param entityAlias
     * @param entityNumber
     * @param fieldEntityNumber
     * @return
     */
    public static boolean judgeEntityAlias(String fieldAlias,String entityAlias,String entityNumber,String fieldEntityNumber){
        // An alias containing δ only matches an entity alias that also contains δ and appears
        // inside it, e.g. "aδ1.name" with "aδ1" is true; without δ on both sides, the entity
        // numbers must be equal.
        if (fieldAlias.contains("δ")){
            if (!entityAlias.contains("δ")){
                return false;
            }
            if (!fieldAlias.contains(entityAlias)){
                return false;
            }
        } else{
            if (entityAlias.contains("δ")){
                return false;
            }
            if (!fieldEntityNumber.equals(entityNumber)){
                return false;
            }
        }
        return true;
    }
}
