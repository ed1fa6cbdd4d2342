/*
 * Reads and writes three HR data entities for search-index synchronization: sync schemes tied to a
 * search object, sync run records tied to a scheme, and a label sync entity that is only read.
 * Records point to their scheme through essyncschemeid, and schemes point to a search object
 * through searchobj. Most methods are thin filtered loads, queries or single-field status updates
 * on one of these entities. Statuses are plain string codes: a record saved by saveHandsSynRecord
 * carries synstatus "2", the value existRunningSynRecord filters on and
 * updateRunningEsSynRecordStatus replaces with "4". queryPercent alone reaches outside these
 * entities, counting rows of the search object's main entity to turn a record's syncount into a
 * percentage.
 */
package kd.hrmp.hrss.business.domain.search.service;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;

public class ESSynSchemeConfigHelp {

    /**
     * Each helper is bound to one entity name; scheme methods use this one, and methods on sync
     * runs use ES_SYN_RECORD_HELP.
     */
    private HRBaseServiceHelper ES_SYN_HELP = new HRBaseServiceHelper("hrss_essyncscheme");

    private HRBaseServiceHelper GPT_SYN_HELP = new HRBaseServiceHelper("hrss_labelgptsync");

    private HRBaseServiceHelper ES_SYN_RECORD_HELP = new HRBaseServiceHelper("hrss_essynrecord");

    /**
     * Holder-class idiom: the JVM initializes Instance on the first call here, so the shared
     * object is created once and lazily.
     */
    public static ESSynSchemeConfigHelp getInstance() {
        return Instance.INSTANCE;
    }


    private static class Instance {

        private static ESSynSchemeConfigHelp INSTANCE = new ESSynSchemeConfigHelp();
    }

    public DynamicObject[] getEsSynData() {
        return ES_SYN_HELP.loadDynamicObjectArray(new QFilter[]{});
    }

    public DynamicObject[] getGptSynData() {
        return GPT_SYN_HELP.loadDynamicObjectArray(new QFilter[]{});
    }

    public DynamicObject getEsConfig() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_esconfig");
        QFilter qFilter = null;
        return helper.loadDynamicObject(qFilter);
    }

    public DynamicObject loadSynSchemeById(Object id) {
        return ES_SYN_HELP.loadSingle(id);
    }

    public DynamicObject[] loadESSynRecordBySchemeId(Object schemeId) {
        // Matches on essyncschemeid only, so every run of the scheme comes back, with no sort
        // order requested.
        return ES_SYN_RECORD_HELP.loadDynamicObjectArray(new QFilter[]{new QFilter("essyncschemeid", QCP.equals, schemeId)});
    }


    public DynamicObject[] loadESSynRecordBySchemeIdOrderByCreateTime(Long schemeId) {
        // Loads only the listed fields and sorts newest created first, so index 0 is the most
        // recently created run.
        return ES_SYN_RECORD_HELP.query("syntype,essyncschemeid,actualsyntime1,actualfinishtime,synstatus,syncount,plansynctime,modifier", new QFilter[]{new QFilter("essyncschemeid", QCP.equals, schemeId)},"createtime desc");
    }

    public DynamicObject[] loadAllESSynRecordBySchemeIdOrderByPlanTime() {
        // Uses the same field list as the per-scheme queries but passes no filter and no sort
        // argument, so it returns the runs of all schemes.
        return ES_SYN_RECORD_HELP.query("syntype,essyncschemeid,actualsyntime1,actualfinishtime,synstatus,syncount,plansynctime,modifier", new QFilter[]{});
    }

    public DynamicObject[] loadESSynRecordBySchemeIdOrderByActualSynTime(Object schemeId) {
        // Sorted by actualfinishtime descending, so the run that finished last comes first.
        return ES_SYN_RECORD_HELP.query("syntype,essyncschemeid,actualsyntime1,actualfinishtime,synstatus,syncount,plansynctime,modifier", new QFilter[]{new QFilter("essyncschemeid", QCP.equals, schemeId)},"actualfinishtime desc");
    }

    public DynamicObject saveHandsSynRecord(Object synSchemeId) {
        // Builds a manual run stamped with the current time, with both status and type set to "2`;
        // existRunningSynRecord will keep finding it until its status changes.
        DynamicObject dynamicObject = ES_SYN_RECORD_HELP.generateEmptyDynamicObject();
        dynamicObject.set("essyncschemeid", synSchemeId);
        dynamicObject.set("synstatus", "2");
        dynamicObject.set("syntype", "2");
        dynamicObject.set("plansynctime", new Date());
        ES_SYN_RECORD_HELP.saveOne(dynamicObject);
        return dynamicObject;
    }

    public DynamicObject[] existRunningSynRecord(Object schemeId) {
        // Both filters must match: runs of this scheme whose synstatus is "2". An empty array
        // means there are none.
        return ES_SYN_RECORD_HELP.loadDynamicObjectArray(new QFilter[]{new QFilter("essyncschemeid", QCP.equals, schemeId),
                new QFilter("synstatus", QCP.equals, "2")});
    }
    public void updateSynRecordStatus(Object pkValue, String status) {
        // Reads by primary key, changes only synstatus and writes the object back; pkValue must
        // name an existing record.
        DynamicObject dynamicObject = ES_SYN_RECORD_HELP.queryOne(pkValue);
        dynamicObject.set("synstatus", status);
        ES_SYN_RECORD_HELP.updateOne(dynamicObject);
    }

    public boolean getESSynRecordById(Object id) {
        return ES_SYN_RECORD_HELP.isExists(id);
    }

    public void generESSynScheme(Long searchObjId) {
        // Upsert keyed on searchobj. If a scheme already points at this search object, its
        // essynstatus is reset to "1"; otherwise a new scheme is created with that status, so
        // calling twice in a row does not add a second scheme.
        boolean exists = ES_SYN_HELP.isExists(new QFilter[]{new QFilter("searchobj", QCP.equals, searchObjId)});
        if(exists){
            // Only essynstatus is selected, because it is the one field changed.
            DynamicObject dynamicObject = ES_SYN_HELP.queryOne("essynstatus",new QFilter[]{new QFilter("searchobj", QCP.equals, searchObjId)});
            dynamicObject.set("essynstatus","1");
            ES_SYN_HELP.updateOne(dynamicObject);
            return;
        }
        DynamicObject dynamicObject = ES_SYN_HELP.generateEmptyDynamicObject();
        dynamicObject.set("searchobj", searchObjId);
        dynamicObject.set("essynstatus", "1");
        ES_SYN_HELP.saveOne(dynamicObject);
    }

	public DynamicObject querySynRecordOne(Object id) {
		return ES_SYN_RECORD_HELP.queryOne(id);
	}

	public String querySyncStatus(Object id) {
		// Selects just synstatus; an id with no record yields an empty string instead of null.
		DynamicObject dynamicObject = ES_SYN_RECORD_HELP.queryOne("synstatus", id);
		if(dynamicObject != null) {
			return dynamicObject.getString("synstatus");
		}
		return "";
	}
	//获取搜索对象进度
	public int queryPercent(Long searchObjId, Long recordId) {
		List<SchObjJoinEntity> joinEntities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
		// The main entity is the join entity typed "main". Without one there is no table to
		// measure progress against, so the call fails with a business exception.
		Optional<SchObjJoinEntity> mainEntityBo = joinEntities.stream().filter(entity -> HRStringUtils.equals(entity.getType(), "main")).findFirst();
		if (!mainEntityBo.isPresent()) {
			throw new KDBizException("mainEntity not exist");
		}
		SchObjJoinEntity mainEntity = mainEntityBo.get();
		String mainEntityNumber = mainEntity.getEntityNumber();
		HRBaseServiceHelper queryServiceHelper = new HRBaseServiceHelper(mainEntityNumber);
		// The unfiltered row count of the main entity is the denominator; it is held as a double
		// so the division below is not integer division.
		Double count = (double) queryServiceHelper.count(mainEntityNumber, new QFilter[]{});

		// recordId must name an existing record.
		DynamicObject dynamicObject = ES_SYN_RECORD_HELP.queryOne("syncount", recordId);
		int syncount = dynamicObject.getInt("syncount");
		// Example: syncount 250 of 1000 rows gives 0.25, returned as 25. The int cast truncates,
		// so 999 of 1000 gives 99 rather than 100.
		Double percent = syncount/count;
		return (int)(percent*100);
	}

	public void updateSchemeStatus(DynamicObject synSchemeDy, String status) {
		// Only a scheme currently at "1" is changed and written; any other status leaves both the
		// object and the stored data untouched.
		String esSynStatus=synSchemeDy.getString("essynstatus");
		if(HRStringUtils.equals("1", esSynStatus)) {
			synSchemeDy.set("essynstatus", status);
			ES_SYN_HELP.updateOne(synSchemeDy);
		}
	}

	public void updateRunningEsSynRecordStatus(Object primaryKeyValue) {
		// Loads this scheme's runs at status "2" and moves them all to "4" in one batch update;
		// when none are found, nothing is written.
		DynamicObject[] dynamicObjects = ESSynSchemeConfigHelp.getInstance()
				.existRunningSynRecord(primaryKeyValue);
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("synstatus", "4");
		}
		ES_SYN_RECORD_HELP.update(dynamicObjects);
	}

	public DynamicObject getSearchObjByScheme(Object schemeId, IFormView view) {
		// Expects schemeId to name an existing scheme. When that scheme has no search object, a
		// tip is shown on the given view and the caller receives null.
		DynamicObject synScheme = getInstance().loadSynSchemeById(schemeId);
		DynamicObject searchObj = synScheme.getDynamicObject("searchobj");
		if(searchObj == null) {
			view.showTipNotification(ResManager.loadKDString("搜索对象不存在。", "ESSynSchemeConfigHelp_0", "hrmp-hrss-business", new Object[0]));
			return null;
		}
		return synScheme.getDynamicObject("searchobj");
	}
}
