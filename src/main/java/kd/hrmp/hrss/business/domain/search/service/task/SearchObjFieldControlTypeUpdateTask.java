/*
 * One-off migration job that recalculates the control type of search object query fields still
 * stored as text, then removes its own schedule. It loads all search object ids, fetches those
 * objects' query fields whose control type is text, and for each derives the control type from the
 * field path and complex type against the entity's runtime metadata. Metadata and metadata ids are
 * cached by entity number across the loop, so each entity is read once. All fields are saved in
 * one call, after which the schedule record is deleted so the job does not run again.
 */
package kd.hrmp.hrss.business.domain.search.service.task;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;

/**
 * 索引对象查询字段数据迁移：更新查询字段控件类型，完成后删除调度
 */
public class SearchObjFieldControlTypeUpdateTask extends AbstractTask implements SearchObjectConstants {

    private static final Log LOGGER = LogFactory.getLog(SearchObjFieldControlTypeUpdateTask.class);
    private final HRBaseServiceHelper searchObjectHelper = new HRBaseServiceHelper("hrss_searchobject");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 索引对象
            DynamicObjectCollection searchObjCol = this.searchObjectHelper.queryOriginalCollection("id",
                    new QFilter[0]);
            List<Long> searchObjIds = searchObjCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

            // 查询字段
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("searchobj", "in", searchObjIds),
                    new QFilter("controltype", "=", FieldControlType.TEXT.getValue())
            };
            // Only fields currently marked text are loaded; fields that already hold another
            // control type are never revisited.
            DynamicObject[] queryFieldDys = this.queryFieldHelper
                    .query("id, entitynumber, fieldpath, complextype, controltype", qFilters);
            MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
            Map<String, EntityMetadata> entityMetadataMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, String> metadataNumberToIdMap = Maps.newHashMapWithExpectedSize(16);

            for (DynamicObject queryFieldDy : queryFieldDys) {
                // Errors are caught per field, so one bad entity or path leaves only that field
                // unchanged while the rest are still updated.
                try {
                    String entityNumber = queryFieldDy.getString("entitynumber");
                    MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
                    // Must run before the control type lookup below, which reads both maps.
                    cacheEntityMetadata(entityNumber, entityMetadataMap, metadataNumberToIdMap);
                    String fieldPath = queryFieldDy.getString("fieldpath");
                    String complexType = queryFieldDy.getString("complextype");
                    String fieldControlType = AnalyseObjectUtil.getFieldControlType(mainEntityType, entityMetadataMap,
                            metadataNumberToIdMap, fieldPath, complexType, mainEntityTypeUtil);
                    // Only real changes are logged; a field whose derived type is still text is
                    // set to the same value.
                    if (!HRStringUtils.equals(fieldControlType, FieldControlType.TEXT.getValue())) {
                        LOGGER.info("SearchObjFieldControlTypeUpdateTask update queryFieldId:{}, controlType:{}",
                                queryFieldDy.getLong("id"), fieldControlType);
                    }
                    queryFieldDy.set("controltype", fieldControlType);
                } catch (Exception exception) {
                    LOGGER.error(exception);
                }
            }
            // Saves every loaded field in a single batch, including ones that failed or stayed
            // text.
            queryFieldHelper.save(queryFieldDys);
            // 删除调度
            this.deleteSchedule();
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Fills the metadata cache for one entity number: the metadata id is looked up by number only
     * when not already cached, then the runtime entity metadata is read by that id and stored. A
     * second call for the same number returns without reading, so ten query fields on one entity
     * cause one id lookup and one metadata read.
     */
    private static void cacheEntityMetadata(String entityNum, Map<String, EntityMetadata> entityMetadataMap,
            Map<String, String> metadataNumberToIdMap) {
        EntityMetadata entityMetadata = entityMetadataMap.get(entityNum);
        if (entityMetadata == null) {
            String metadataId = metadataNumberToIdMap.get(entityNum);
            if (metadataId == null) {
                metadataId = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
                metadataNumberToIdMap.put(entityNum, metadataId);
            }
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
            entityMetadataMap.put(entityNum, entityMetadata);
        }
    }

    /**
     * Deletes the schedule record by its fixed number. It is called only after the save inside the
     * outer try, so an exception while loading or saving skips it and the job runs again next
     * time.
     */
    private void deleteSchedule() {
        HRBaseServiceHelper scheduleHelper = new HRBaseServiceHelper("sch_schedule");
        scheduleHelper.deleteByFilter(new QFilter[]{new QFilter("number", "=", "hrss_queryfield_SKDP_S")});
    }
}
