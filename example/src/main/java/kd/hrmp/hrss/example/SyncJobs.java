package kd.hrmp.hrss.example;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.datasync.EsSynDataJobAndPlanService;
import kd.hrmp.hrss.business.domain.search.service.datasync.EsSyncServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.datasync.IEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

/**
 * Jobs of the data sync into Elasticsearch: a planned full sync, a change of a demo row, unscheduling.
 */
public class SyncJobs {

    private SyncJobs() {
    }

    /**
     * sync: creates the scheme and a hand sync record, schedules the sync (fixedTimeRelease), runs the due plans, waits
     * for the DTS to hand the data over and prints the record and the index behind the alias.
     */
    public static void sync(String[] args) {
        String searchObjNumber = args.length > 0 ? args[0] : DemoEnv.SEARCH_OBJ_NUMBER;
        Long recordId = startSync(searchObjNumber);
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        System.out.println("sync record: " + recordId);
        System.out.println("status: " + EsSyncServiceHelper.getStatusById(recordId));
        System.out.println("percent: " + ESSynSchemeConfigHelp.getInstance().queryPercent(searchObjId, recordId) + "%");
        // The alias is built from "hr" and the search object id, and getAliasIndex shows which
        // index it points to.
        String alias = EsCommonUtils.getAISearchIndexAliasName("hr", searchObjId);
        System.out.println("alias: " + alias + " -> " + new SmartSearchEsEsStorage().getAliasIndex(alias).keySet());
        // Size 0 returns no documents; only the total hit count is read.
        System.out.println("documents: " + searchDocs(searchObjId, QueryBuilders.matchAllQuery(), 0).getHits().getTotalHits().value);
    }

    /**
     * Every run starts with a new node and database: syncs the search object first when it has no live index.
     */
    public static void syncIfNoIndex(String searchObjNumber) {
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        // Boolean.TRUE.equals counts a null answer as no live index.
        if (!Boolean.TRUE.equals(new SearchObjEsOperateService().existsValidIndex(searchObjId))) {
            System.out.println("sync " + searchObjNumber + " first, record " + startSync(searchObjNumber));
        }
    }

    /**
     * Schedules the sync of the search object at now, runs the due plans (EsSynTask sends the DTS configs) and lets the
     * DTS hand the data over; returns the sync record id.
     */
    public static Long startSync(String searchObjNumber) {
        // The sync is scheduled at the current time so that runDueJobs finds it due.
        Long recordId = scheduleSync(searchObjNumber, new Date());
        // Order matters: running the due plans sends the DTS configs, which runFullSyncs then
        // carries out.
        System.out.println("plans run: " + ScheduleServiceHelper.runDueJobs() + ", DTS full syncs: "
                + DtsConfigMonitor.get().runFullSyncs());
        return recordId;
    }

    /**
     * Creates the scheme and a hand sync record of the search object and schedules its sync at the given time
     * (fixedTimeRelease); returns the record id.
     */
    public static Long scheduleSync(String searchObjNumber, Date fixedTime) {
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        ESSynSchemeConfigHelp schemeHelp = ESSynSchemeConfigHelp.getInstance();
        schemeHelp.generESSynScheme(searchObjId);
        // generESSynScheme has just run, so get() expects the scheme of this search object;
        // without it, NoSuchElementException is thrown.
        DynamicObject scheme = Arrays.stream(schemeHelp.getEsSynData())
                .filter(each -> searchObjId.equals(each.getDynamicObject("searchobj").getPkValue())).findFirst().get();
        Long recordId = (Long) schemeHelp.saveHandsSynRecord(scheme.getPkValue()).getPkValue();
        Map<String, Object> jobParam = new HashMap<>(4);
        jobParam.put("name", searchObjNumber);
        jobParam.put("recordId", recordId);
        jobParam.put("searchobj", searchObjId);
        jobParam.put("searchJobNum", searchObjNumber);
        EsSynDataJobAndPlanService.fixedTimeRelease(jobParam, fixedTime);
        return recordId;
    }

    /**
     * change: sets one field of a demo row (the DTS hands the saved change to deltaUpdateDate) and prints the row's
     * documents in every search object over the entity. A search object without an index is synced first, so
     * that the DTS watches the entity.
     */
    public static void change(String[] args) {
        // Exactly the third argument must hold the "=".
        if (args.length < 3 || !args[2].contains("=")) {
            System.out.println("usage: change <entity> <id> <field>=<value>");
            return;
        }
        String entityNumber = args[0];
        // The split is at the first '=', so "name=a=b" sets name to "a=b".
        String field = args[2].substring(0, args[2].indexOf('='));
        String value = args[2].substring(args[2].indexOf('=') + 1);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A String primary key keeps the argument as text; any other key type goes through
        // Long.valueOf, which throws on non-numeric ids.
        Object pk = entityType.getPrimaryKey().getPropertyType() == String.class ? args[1] : Long.valueOf(args[1]);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject row = helper.loadSingle(pk);
        if (row == null) {
            System.out.println("no " + entityNumber + " row " + pk);
            return;
        }
        Map<Long, String> searchObjs = SearchObjectService.getInstance().queryAllSearchObjNumMap();
        // Syncing happens before the save, so the DTS already watches the entity when the change
        // is saved.
        searchObjs.forEach((searchObjId, searchObjNumber) -> {
            if (isOverEntity(searchObjId, entityNumber)) {
                syncIfNoIndex(searchObjNumber);
            }
        });
        row.set(field, toValue(entityType.getProperties().get(field), value));
        helper.saveOne(row);
        System.out.println(entityNumber + " " + pk + ": " + field + " = " + value);
        searchObjs.forEach((searchObjId, searchObjNumber) -> {
            for (Map<String, Object> doc : queryRowDocs(searchObjId, entityNumber, pk)) {
                System.out.println(searchObjNumber + " document " + doc.get("id") + ": " + doc);
            }
        });
    }

    private static boolean isOverEntity(Long searchObjId, String entityNumber) {
        HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
        // The entity counts when it is the main entity or the related entity of any join.
        return entityNumber.equals(context.getEntityNumber()) || context.getJoinRelationList().stream()
                .anyMatch(relation -> entityNumber.equals(relation.getRelEntityNumber()));
    }

    /**
     * The documents behind the alias of the search object that hold the row: the main row itself or, for a related
     * entity, the main rows whose nested node holds it.
     */
    public static List<Map<String, Object>> queryRowDocs(Long searchObjId, String entityNumber, Object pk) {
        IEsOperateService esOperateService = new SearchObjEsOperateService();
        // Without a valid index, an empty list is returned and no query is sent.
        if (!Boolean.TRUE.equals(esOperateService.existsValidIndex(searchObjId))) {
            return Collections.emptyList();
        }
        HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
        List<QueryBuilder> queries = new ArrayList<>(2);
        // A main-row query and nested queries can both be added. A document matching more than one
        // is listed once per query.
        if (entityNumber.equals(context.getEntityNumber())) {
            queries.add(QueryBuilders.termQuery("id", pk));
        }
        for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
            if (entityNumber.equals(relation.getRelEntityNumber())) {
                String alias = relation.getRelEntityAlias();
                queries.add(QueryBuilders.nestedQuery(alias, QueryBuilders.termQuery(alias + ".id", pk), ScoreMode.None));
            }
        }
        List<Map<String, Object>> docs = new ArrayList<>(16);
        for (QueryBuilder query : queries) {
            // At most 100 hits are read per query.
            for (SearchHit hit : searchDocs(searchObjId, query, 100).getHits().getHits()) {
                docs.add(hit.getSourceAsMap());
            }
        }
        return docs;
    }

    private static SearchResponse searchDocs(Long searchObjId, QueryBuilder query, int size) {
        // The search runs from offset 0 with no filters and empty highlight tags.
        return new SearchObjEsOperateService().search(searchObjId, Collections.emptyList(), query, "", "", null, 0, size);
    }

    private static Object toValue(IDataEntityProperty property, String value) {
        // A field the entity does not declare is kept as text.
        Class<?> type = property == null ? String.class : property.getPropertyType();
        if (property instanceof BasedataProp) {
            // A basedata value of digits only becomes a Long id: "123" becomes 123L; anything else
            // stays text.
            return value.matches("\\d+") ? Long.valueOf(value) : value;
        } else if (Integer.class.equals(type) || int.class.equals(type)) {
            return Integer.valueOf(value);
        } else if (Long.class.equals(type) || long.class.equals(type)) {
            return Long.valueOf(value);
        } else if (BigDecimal.class.equals(type)) {
            return new BigDecimal(value);
        } else if (Date.class.equals(type)) {
            try {
                // Accepts a date alone or a date with time; any other form throws
                // IllegalArgumentException.
                return DateUtils.parseDate(value, "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss");
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value;
    }

    /**
     * unschedule: deletes the job and plan of a sync record (deleteJobAndPlan) and prints the plans and jobs of its
     * number before and after. Without a record id, a sync of the demo search object is scheduled for tomorrow first.
     */
    public static void unschedule(String[] args) {
        // Without an id, a sync is scheduled for a day later, so it is not yet due and its job and
        // plan still exist to delete.
        Object recordId = args.length > 0 ? args[0] : scheduleSync(DemoEnv.SEARCH_OBJ_NUMBER, DateUtils.addDays(new Date(), 1));
        // The plan number is "hrss_es_" plus the record id, so record 42 gives "hrss_es_42".
        String planNumber = "hrss_es_" + recordId;
        System.out.println(planNumber + " before: " + countPlans(planNumber) + " plan(s), " + countJobs(planNumber) + " job(s)");
        EsSynDataJobAndPlanService.deleteJobAndPlan(planNumber);
        System.out.println(planNumber + " after: " + countPlans(planNumber) + " plan(s), " + countJobs(planNumber) + " job(s)");
    }

    static int countJobs(String jobNumber) {
        // A count query returns 0 if it yields no row.
        return DB.query(DBRoute.basedata, "select count(*) from T_SCH_JOB where fnumber = ?", new Object[] {jobNumber},
                (ResultSet rs) -> rs.next() ? rs.getInt(1) : 0);
    }

    static int countPlans(String planNumber) {
        return DB.query(DBRoute.basedata, "select count(*) from T_SCH_SCHEDULE where fnumber = ?", new Object[] {planNumber},
                (ResultSet rs) -> rs.next() ? rs.getInt(1) : 0);
    }
}
