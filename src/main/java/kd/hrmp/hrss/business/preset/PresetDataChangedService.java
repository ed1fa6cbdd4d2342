/*
 * Marks a system-preset search object as changed in the preset-change table when it, or a scene,
 * weight or weight grade belonging to it, is modified. doPresetDataChanged resolves the owning
 * search object id from the changed record and stops if a change mark already exists for it. A
 * direct edit of the search object is recorded at once. Edits to the child records are recorded
 * only after a background check of the latest operation log finds modified keys beyond audit and
 * status fields. savePresetChangeLog writes the mark with the search object's number, name and
 * entity display name.
 */
package kd.hrmp.hrss.business.preset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 系统预设数据变动服务类
 *
 */
public class PresetDataChangedService {

    private static final Log LOGGER = LogFactory.getLog(PresetDataChangedService.class);
    private static final HRBaseServiceHelper PRESET_CHANGED = new HRBaseServiceHelper("hrcs_presetchange");
    private static final HRBaseServiceHelper HBSS_LOG_VIEW = new HRBaseServiceHelper("hbss_logview");
    private static final HRBaseServiceHelper SEARCH_SCENE = new HRBaseServiceHelper("hrss_searchscene");
    private static final HRBaseServiceHelper SEARCH_OBJECT = new HRBaseServiceHelper("hrss_searchobject");

    /**
     * 系统预设数据变动
     */
    public static void doPresetDataChanged(DynamicObject dyObj) {
        // Entities without a preset flag never take part in preset tracking.
        if (!dyObj.containsProperty("issyspreset")) {
            return;
        }
        String currObjType = dyObj.getDataEntityType().getName();
        String isPreset = dyObj.getString("issyspreset");
        // The flag is compared as a string, so both false and 0 mean not preset.
        if ("false".equals(isPreset) || "0".equals(isPreset)) {
            if (!"hrss_searchscene".equals(currObjType)) {
                return;
            }
            // 判断更新的是预设索引对象的，索引场景不是预设
            Object sObj = dyObj.get("searchobj");
            // Only a non-preset scene gets here; it is still tracked when its search object is
            // preset, and returns otherwise.
            long searchObjId = getIdFromObj(sObj);
            DynamicObject searchObj = SEARCH_OBJECT.queryOne("id,issyspreset", searchObjId);
            String isPresetSObj = searchObj.getString("issyspreset");
            if ("false".equals(isPresetSObj) || "0".equals(isPresetSObj)) {
                return;
            }
        }
        long searchObjId;
        if ("hrss_searchscene".equals(currObjType)) {
            Object sObj = dyObj.get("searchobj");
            searchObjId = getIdFromObj(sObj);
        } else if ("hrss_searchweight".equals(currObjType) || "hrss_searchwtgrade".equals(currObjType)) {
            // Weights and weight grades reach the search object through their scene, which costs
            // one extra query.
            long sceneId = getIdFromObj(dyObj.get("usescene"));
            DynamicObject sceneObj = SEARCH_SCENE.queryOriginalOne("id,number,searchobj", sceneId);
            Object sObj = sceneObj.get("searchobj");
            searchObjId = getIdFromObj(sObj);
        } else if ("hrss_searchobject".equals(currObjType)) {
            // The primary key is cast to Long, so it must be a long id.
            searchObjId = (Long) dyObj.getPkValue();
        } else {
            return;
        }
        QFilter searchObjTypeFilter = new QFilter("basedata", "=", "hrss_searchobject");
        QFilter searchObjIdFilter = new QFilter("bdid", "=", searchObjId);
        // At most one change mark per search object: once one exists, every later edit returns
        // here.
        boolean existChange = PRESET_CHANGED.isExists(new QFilter[]{searchObjTypeFilter, searchObjIdFilter});
        if (existChange) {
            return;
        }
        if ("hrss_searchobject".equals(currObjType)) {
            savePresetChangeLog(searchObjId);
        } else {
            checkAndSavePresetLog(searchObjId, currObjType, (Long) dyObj.getPkValue());
        }
    }

    /**
     * 查询操作日志，防止误标
     */
    private static void checkAndSavePresetLog(long searchObjId, String currObjType, long currObjId) {
        // The check runs asynchronously after a one-second sleep, so doPresetDataChanged returns
        // before the log is read; an interrupted sleep is only logged and the check goes on.
        ThreadPools.executeOnce("PresetDataChanged_check", () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                LOGGER.warn("thread wait Exception: ", exception);
            }
            QFilter bizObj = new QFilter("bizobj", "=", currObjType);
            QFilter bizObjId = new QFilter("modifybillid", "=", String.valueOf(currObjId));
            // Ordering by id descending picks the newest log entry for this record.
            DynamicObject operLog = HBSS_LOG_VIEW.queryOriginalOne("id,bizobj,modifybillid,modifycontent",
                    new QFilter[]{bizObj, bizObjId}, "id desc");
            if (operLog == null || StringUtils.isEmpty(operLog.getString("modifycontent"))) {
                if (!"hrss_searchscene".equals(currObjType)) {
                    return;
                }
                // 场景再查一次modifybillid带+后缀的日志
                QFilter bizObjIdAdd = new QFilter("modifybillid", "=", String.valueOf(currObjId) + "+");
                // For scenes the log may instead be keyed by the id with a trailing plus, e.g. 42+
                // for scene 42; that entry is used when the plain one is missing or has no
                // content.
                DynamicObject operLogsAdd = HBSS_LOG_VIEW.queryOriginalOne("id,bizobj,modifybillid,modifycontent",
                        new QFilter[]{bizObj, bizObjIdAdd}, "id desc");
                if (operLogsAdd == null || StringUtils.isEmpty(operLogsAdd.getString("modifycontent"))) {
                    return;
                }
                operLog = operLogsAdd;
            }
            String content = operLog.getString("modifycontent");
            JSONObject modifyJson = JSON.parseObject(content);
            // Audit and status keys are dropped, so an edit that only touched, say, modifier and
            // modifytime leaves an empty object and no mark is saved.
            filterNotNeedKeys(new String[]{"c", "k", "creator", "modifier", "disabler", "createtime",
                    "modifytime", "disabledate", "status", "enable"}, modifyJson);
            if (modifyJson.isEmpty()) {
                return;
            }
            savePresetChangeLog(searchObjId);
        });
    }

    /**
     * 记录预设数据已被修改
     */
    private static void savePresetChangeLog(long searchObjId) {
        // Failures, including a search object that cannot be found, are logged and not thrown, so
        // the caller's flow goes on.
        try {
            DynamicObject presetObj = PRESET_CHANGED.generateEmptyDynamicObject();
            DynamicObject searchObj = SEARCH_OBJECT.queryOne("id,number,name", searchObjId);
            presetObj.set("basedata", "hrss_searchobject");
            presetObj.set("basedataname", searchObj.getDataEntityType().getDisplayName().getLocaleValue());
            presetObj.set("bdid", searchObjId);
            presetObj.set("bdnumber", searchObj.getString("number"));
            presetObj.set("bdname", searchObj.getString("name"));
            presetObj.set("ischange", "1");
            presetObj.set("creator", RequestContext.get().getCurrUserId());
            PRESET_CHANGED.saveOne(presetObj);
        } catch (Exception exception) {
            LOGGER.error("savePresetChangeLog Exception: ", exception);
        }
    }

    /**
     * Accepts a referenced DynamicObject or a raw Long id; any other value, including null, yields
     * 0.
     */
    private static long getIdFromObj(Object obj) {
        long id = 0;
        if (obj instanceof DynamicObject) {
            id = (Long) ((DynamicObject) obj).getPkValue();
        } else if (obj instanceof Long) {
            id = (Long) obj;
        }
        return id;
    }

    private static void filterNotNeedKeys(String[] filterKeys, JSONObject modifyJson) {
        // A null or empty key array leaves the JSON unchanged; otherwise each listed key is
        // removed in place.
        if (filterKeys == null || filterKeys.length < 1) {
            return;
        }
        for (String key : filterKeys) {
            modifyJson.remove(key);
        }
    }
}
