/*
 * Tracks the lifecycle of sync records in hrss_essynrecord and of their sync scheme, all keyed by
 * search object or record id. A caller finds the record in SYNSTATUS_SYNCING for a search object
 * and stamps its start time with queryAndStartSync, then raises its synced count with
 * addSyncDataCount. It ends the record either through upRecordFinishGetScheme, whose returned
 * scheme id feeds upSchemeStatus, or through syncException. addSyncDataCount and syncException
 * only touch a record still in SYNSTATUS_SYNCING, so they have effect only before it is finished.
 * Status writes that open TX.requiresNew commit on their own. queryNeedSyncDataCount counts
 * distinct ids from the cached search object context.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.ContextParseService;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.query.SearchObjQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询对象同步数据存储配置
 * 提供其他模块控制同步的方法
 */
public class SearchObjSyncConfService {
	private static final Log LOGGER = LogFactory.getLog(SearchObjSyncConfService.class);

	private static final String SYNSTATUS_SYNCING = "2";
	private static final String SYNSTATUS_SYNCFINISH = "3";
	private static final String SYNSTATUS_EXCEPTION = "5";
	private static final String FIELD_SYNSTATUS = "synstatus";
	private static final String ENTITY_HRSS_ESSYNRECORD = "hrss_essynrecord";

	/**
	 * Runs in its own transaction; the != guard makes a repeat call match no rows. The id is taken
	 * as Object so the value returned by upRecordFinishGetScheme can be passed in unchanged.
	 */
	public static void upSchemeStatus(Object syncSchemeId) {
		try (TXHandle txHandle = TX.requiresNew()) {
			String sql = "update t_hrss_essyncscheme set fessynstatus = ? where fid = ? and fessynstatus != ?";
			HRDBUtil.execute(DBRoute.of("hmp"), sql, new Object[] { SYNSTATUS_SYNCFINISH, syncSchemeId, SYNSTATUS_SYNCFINISH });
		}
	}

	/**
	 * No status filter is used here, unlike syncException, so the record is set to finished with
	 * the current time whatever its status was.
	 */
	public static Object upRecordFinishGetScheme(Long synRecordId) {
		try (TXHandle txHandle = TX.requiresNew()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
            DynamicObject synRecordDyo = serviceHelper.queryOne("id,essyncschemeid,actualfinishtime,synstatus,syncount",
                    new QFilter("id", "=", synRecordId));

            // The scheme's primary key is read from the referenced scheme object and returned
            // after the record update.
            Object syncSchemeId = synRecordDyo.getDynamicObject("essyncschemeid").getPkValue();
            synRecordDyo.set(FIELD_SYNSTATUS, SYNSTATUS_SYNCFINISH);
            synRecordDyo.set("actualfinishtime", new Date());
            serviceHelper.updateDataOne(synRecordDyo);
            return syncSchemeId;
		}
	}

	/**
	 * 根据查询对象id 查询正在进行的同步记录id，并记录实际开始同步时间
	 * @param searchObjId 查询对象id
	 * @return 同步记录id
	 */
	public static Long queryAndStartSync(Long searchObjId) {
		// Finds one record of this search object that is in SYNSTATUS_SYNCING, matched through the
		// scheme's searchobj reference.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		QFilter qFilter = new QFilter("essyncschemeid.searchobj", "=", searchObjId);
		QFilter typeFilter = new QFilter(FIELD_SYNSTATUS, "=", SYNSTATUS_SYNCING);
		DynamicObject dynamicObject = serviceHelper.queryOne("id,actualsyntime1", new QFilter[] {qFilter, typeFilter});
		if(dynamicObject == null) {//没有正在进行的同步任务
			return null;
		}
		Date actualSynTime = dynamicObject.getDate("actualsyntime1");
		// Only the first call for a record stamps actualsyntime1; later calls find it set and just
		// return the id, so the start time keeps its first value.
		if (actualSynTime == null) {
			try (TXHandle txHandle = TX.requiresNew()) {
				dynamicObject.set("actualsyntime1", new Date());
				serviceHelper.updateOne(dynamicObject);
			}
		}
		return dynamicObject.getLong("id");
	}

	/**
	 * 根据查询对象number 获取正在进行同步的 同步记录id
	 * @return 同步记录id
	 */
	public static Long querySyncIngData(String searchObjNumber) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		QFilter qFilter = new QFilter("essyncschemeid.searchobj.number", "=", searchObjNumber);
		QFilter typeFilter = new QFilter(FIELD_SYNSTATUS, "=", SYNSTATUS_SYNCING);
		// Same lookup as queryAndStartSync but keyed by the search object's number, and it never
		// writes the start time.
		DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", new QFilter[] {qFilter, typeFilter});

		if(dynamicObject == null) {//没有正在进行的同步任务
			return null;
		}
		return dynamicObject.getLong("id");
	}

	/**
	 * 增加同步数据条数
	 * @param synRecordId 同步记录id
	 * @param increase    增加数目
	 */
	public static void addSyncDataCount(Long synRecordId, int increase) {
		// A zero or negative increase returns before any database call.
		if (increase <= 0) {
			return;
		}
		// The record is matched only while it is still syncing; after it finishes or fails nothing
		// is updated. The count is added in the database, so concurrent callers each add theirs.
		try (TXHandle txHandle = TX.requiresNew()) {
			String sql = "update t_hrss_essynrecord set fsyncount = fsyncount + ? where fid = ? and fsynstatus = ?";
			HRDBUtil.execute(DBRoute.of("hmp"), sql, new Object[] { increase, synRecordId, SYNSTATUS_SYNCING });
		}
	}

	/**
	 * 计算需要同步的数量
	 * @param searchObjId 查询对象id
	 * @return 需要同步的数量
	 */
	public static int queryNeedSyncDataCount(Long searchObjId) {
		// The search object's complex context comes from HRContextCache and supplies joins,
		// filters and the main entity.
		HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);

		Set<String> relEntityAliasSet = context.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
		List<QFilter> qfilterList = context.getQfilterList();
		HRComplexObjContext idQueryContent;
		// When containMainFilter finds a filter on the main entity among the joined aliases,
		// optimizeRelEntity builds a reduced context and the original filters are set back on it;
		// otherwise only a bare id column of the main table is queried.
		if (CollectionUtils.isNotEmpty(qfilterList) && ContextParseService.containMainFilter(relEntityAliasSet, qfilterList)) {
			LOGGER.info("filterMainDataId_ query mainentity data mainEntityNumber:{}, idList.size:{}", context.getEntityNumber());
			idQueryContent = ContextParseService.optimizeRelEntity(context, qfilterList);
			idQueryContent.setQfilterList(qfilterList);
		} else {//优化查询，只查询id字段
			idQueryContent = new HRComplexObjContext();
			idQueryContent.setEntityTable(context.getEntityTable());
			idQueryContent.setEntityNumber(context.getEntityNumber());

			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(context.getEntityNumber());
			// The id column is typed STRING when the main entity's primary key is a String,
			// otherwise LONG.
			DataTypeEnum dataType = dataEntityType.getPrimaryKey().getPropertyType() == String.class ? DataTypeEnum.STRING : DataTypeEnum.LONG;
			List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(10);
			HRComplexObjFieldInfo idField = new HRComplexObjFieldInfo("id", "1", "id", dataType, null);
			complexObjFieldInfoList.add(idField);
			idQueryContent.setComplexObjFieldInfoList(complexObjFieldInfoList);
		}
		// The id-only branch never sets join relations, so an empty list is supplied before
		// querying.
		if (idQueryContent.getJoinRelationList() == null) {
			idQueryContent.setJoinRelationList(new ArrayList<>(0));
		}
		List<Object> idList = SearchObjQueryService.queryFieldValues(idQueryContent);
		// Repeated ids count once; for ids [7, 7, 9] the result is 2.
		return (int) idList.stream().distinct().count();
	}

	/**
	 * 查询同步数量
	 * @param synRecordId 同步记录id
	 * @return 同步数量
	 */
	public static int querySyncDataCount(Long synRecordId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		// Loads by primary key; a missing record yields 0.
		DynamicObject dyo = serviceHelper.queryOne("id,syncount", synRecordId);
		if (dyo == null) {
			return 0;
		}
		return dyo.getInt("syncount");
	}

	/**
	 * 同步记录出现异常，把记录设置为异常，并保存原因
	 * @param synRecordId 同步记录id
	 */
	public static void syncException(Long synRecordId, String errorMsg) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		// Only a record still in SYNSTATUS_SYNCING is switched; for any other record the method
		// returns without writing an error row.
		DynamicObject dyo = serviceHelper.queryOne("id,synstatus", new QFilter[]{new QFilter("id", "=", synRecordId),
                new QFilter(FIELD_SYNSTATUS, "=", SYNSTATUS_SYNCING)});
		if (dyo == null) {
			return;
		}
		dyo.set(FIELD_SYNSTATUS, SYNSTATUS_EXCEPTION);
		serviceHelper.updateDataOne(dyo);
		// A message longer than 1000 characters is cut to its first 999; one of exactly 1000 is
		// kept, and null passes through.
		if (HRStringUtils.isNotEmpty(errorMsg) && errorMsg.length() > 1000) {
			errorMsg = errorMsg.substring(0, 999);
		}
		String insertSql = "insert into T_HRSS_SYNCERRORLOG (FID, FESSYNRECORDID, FTRACEID, FERRORMSG) values(?, ?, ?, ?)";
		// Each error row gets a new generated id, the sync record id and the current request's
		// trace id.
		HRDBUtil.execute(DBRoute.of("hmp"), insertSql, new Object[] { IDService.get().genLongId(), synRecordId, 
				RequestContext.get().getTraceId(), errorMsg });
	}

	/**
	 * 根据查询对象id 查询同步完成的 同步记录id
	 * @param searchObjId 查询对象id
	 * @return 同步记录idSet
	 */
	public static Set<Long> queryFinishSyncId(Long searchObjId, int topN) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		QFilter qFilter = new QFilter("essyncschemeid.searchobj", "=", searchObjId);
		QFilter typeFilter = new QFilter(FIELD_SYNSTATUS, "=", SYNSTATUS_SYNCFINISH);
		QFilter syncTimeFilter = new QFilter("actualfinishtime", "is not null", null);
		// Returns up to topN finished records with a finish time, chosen newest finish first and
		// then newest creation; the Set does not keep that order.
		DynamicObject[] dynamicObjects = serviceHelper.query("id", new QFilter[] {qFilter, typeFilter, syncTimeFilter}, "actualfinishtime desc,createtime desc", topN);
		if(dynamicObjects == null) {
			return null;
		}

		return Arrays.stream(dynamicObjects).map(dyo-> dyo.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * Unlike querySyncIngData, collects the ids of every SYNSTATUS_SYNCING record for the search
	 * object rather than one.
	 */
	public static Set<Long> queryAllSyncIngData(Long searchObjId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITY_HRSS_ESSYNRECORD);
		QFilter qFilter = new QFilter("essyncschemeid.searchobj", "=", searchObjId);
		QFilter typeFilter = new QFilter(FIELD_SYNSTATUS, "=", SYNSTATUS_SYNCING);
		DynamicObject[] dynamicObjects = serviceHelper.query("id", new QFilter[] {qFilter, typeFilter});
		if(dynamicObjects == null) {
			return null;
		}
		return Arrays.stream(dynamicObjects).map(dyo-> dyo.getLong("id")).collect(Collectors.toSet());
	}

}
