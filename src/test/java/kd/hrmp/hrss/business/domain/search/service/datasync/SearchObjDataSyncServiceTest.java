/*
 * Runs the full sync of the demo search object end to end and checks the index it leaves. Most
 * tests go through syncNow. It makes the scheme and a hand sync record, plans the sync at the
 * current time, runs the due scheduler jobs and then the pending DTS full sync, and returns the
 * record id. Documents are read back through searchDocs and doc, and aliasIndexes lists the
 * indexes behind the search object's alias. The other tests cover the refusal without an ES
 * setting, row changes and stopping them, concurrent count adds, and the join filters built from
 * the context.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;
import kd.hrmp.hrss.business.domain.search.service.common.ContextParseService;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.example.DemoEnv;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A planned sync of the demo search object (scheme, hand record, fixedTimeRelease, the scheduler running
 * EsSynTask, the DTS handing the data to SearchObjDataTransService) and the changes that follow it; the join filters
 * built from the search object context (ContextParseService). The record's count under concurrent adds and
 * after it finished, and a failing main-entity filter query.
 */
class SearchObjDataSyncServiceTest {

    private static final Long SEARCH_OBJ_ID = DemoEnv.SEARCH_OBJ_ID;

    private static final String SEARCH_OBJ_NUMBER = DemoEnv.SEARCH_OBJ_NUMBER;

    @BeforeAll
    static void startEnv() {
        DemoEnv.start();
    }

    @Test
    void plannedSyncIndexesEveryMainRowAndTheNextSyncSwitchesTheAlias() {
        Long firstRecordId = syncNow();
        // After a completed run, the record and its scheme both read status "3", both times are
        // set and the progress is 100.
        assertEquals("3", EsSyncServiceHelper.getStatusById(firstRecordId));
        DynamicObject firstRecord = EsSyncServiceHelper.load(firstRecordId);
        assertNotNull(firstRecord.getDate("actualsyntime1"));
        assertNotNull(firstRecord.getDate("actualfinishtime"));
        Object schemeId = firstRecord.getDynamicObject("essyncschemeid").getPkValue();
        assertEquals("3", new HRBaseServiceHelper("hrss_essyncscheme").queryOne(schemeId).getString("essynstatus"));
        assertEquals(100, ESSynSchemeConfigHelp.getInstance().queryPercent(SEARCH_OBJ_ID, firstRecordId));
        // The alias points at exactly one index, named from "hr", the search object id and this
        // record id, so each sync writes an index of its own.
        assertEquals(Collections.singleton(EsCommonUtils.getSearchObjEsIndexName("hr", SEARCH_OBJ_ID, firstRecordId)), aliasIndexes());

        DynamicObject[] employees = new HRBaseServiceHelper("demo_employee").loadDynamicObjectArray(new QFilter[0]);
        // Expects one document per demo_employee row. searchDocs reads at most 100 hits, so this
        // check only holds for up to 100 employees.
        assertEquals(employees.length, searchDocs(QueryBuilders.matchAllQuery()).size());
        for (DynamicObject employee : employees) {
            Map<String, Object> doc = doc(employee.getPkValue());
            assertEquals(employee.getString("number"), doc.get("number"));
            DynamicObject dept = employee.getDynamicObject("dept");
            // The department join is stored as a list under the entity number demo_department,
            // holding one node per employee.
            List<?> deptNodes = (List<?>) doc.get("demo_department");
            assertEquals(1, deptNodes.size());
            Map<?, ?> deptNode = (Map<?, ?>) deptNodes.get(0);
            // Both ids go through String.valueOf, so the id's stored type does not matter.
            assertEquals(String.valueOf(dept.getPkValue()), String.valueOf(deptNode.get("id")));
            assertEquals(dept.getString("number"), deptNode.get("number"));
            assertEquals(dept.getString("location"), deptNode.get("location"));
        }

        // A second sync writes a new index, and the alias moves to it alone. The document count
        // stays the same.
        Long secondRecordId = syncNow();
        assertEquals(Collections.singleton(EsCommonUtils.getSearchObjEsIndexName("hr", SEARCH_OBJ_ID, secondRecordId)), aliasIndexes());
        assertEquals(employees.length, searchDocs(QueryBuilders.matchAllQuery()).size());
    }

    @Test
    void fullSyncWithoutTheEsSettingIsRefused() {
        String server = System.getProperty("elasticsearch.server.hr");
        // Without the elasticsearch.server.hr property, startFullSync throws KDBizException with
        // the message below. The finally sets the saved value back.
        System.clearProperty("elasticsearch.server.hr");
        try {
            KDBizException exception = assertThrows(KDBizException.class,
                    () -> SearchObjDataSyncService.getInstance().startFullSync(SEARCH_OBJ_ID, SEARCH_OBJ_NUMBER, 1L));
            assertEquals("elasticsearch.server.hr the fulltext service is not configured", exception.getMessage());
        } finally {
            System.setProperty("elasticsearch.server.hr", server);
        }
    }

    @Test
    void changedAndRemovedRowsReachTheirDocumentsUntilTheConfigsAreStopped() {
        // A sync runs first, so every document exists before the rows change.
        syncNow();
        HRBaseServiceHelper deptHelper = new HRBaseServiceHelper("demo_department");
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("demo_employee");
        DynamicObject dept = deptHelper.loadSingle(2002L);
        String location = dept.getString("location");
        DynamicObject employee = employeeHelper.loadSingle(1003L);
        String description = employee.getString("description");
        try {
            // The location change of department 2002 must reach the joined node in each of its
            // employees' documents, not just in one.
            setAndSave(deptHelper, dept, "location", "杭州");
            setAndSave(employeeHelper, employee, "description", "短视频 运营");
            for (DynamicObject deptEmployee : employeeHelper.query("id", new QFilter[] {new QFilter("dept", "=", 2002L)})) {
                Map<?, ?> deptNode = (Map<?, ?>) ((List<?>) doc(deptEmployee.getPkValue()).get("demo_department")).get(0);
                assertEquals("杭州", deptNode.get("location"));
            }
            assertEquals("短视频 运营", doc(1003L).get("description"));
        } finally {
            setAndSave(deptHelper, dept, "location", location);
            setAndSave(employeeHelper, employee, "description", description);
        }
        // After the restore, the old location is back in 1003's department node. This also
        // confirms that 1003 belongs to department 2002.
        assertEquals(location, ((Map<?, ?>) ((List<?>) doc(1003L).get("demo_department")).get(0)).get("location"));
        DynamicObject removed = employeeHelper.loadSingle(1005L);
        // Deleting the row removes its document. Saving the loaded object again brings the
        // document back under id 1005, as the check after the finally shows.
        employeeHelper.deleteOne(1005L);
        try {
            assertTrue(searchDocs(QueryBuilders.termQuery("id", 1005L)).isEmpty());
        } finally {
            employeeHelper.saveOne(removed);
        }
        assertEquals(removed.getString("number"), doc(1005L).get("number"));

        // The DTS configs of this search object are found by this mapping rule text.
        String mappingRule = "hrsearchobjmapping#searchObjNumber=" + SEARCH_OBJ_NUMBER;
        // After stopIncrement every config row has fenable "0", and a change to demo_employee no
        // longer reaches the index. deleteDtsConfig then leaves no rows at all.
        SearchObjDataSyncService.getInstance().stopIncrement(SEARCH_OBJ_NUMBER, "demo_employee");
        assertEquals(Collections.singletonList("0"), configEnables(mappingRule));
        try {
            setAndSave(employeeHelper, employee, "description", "不再同步");
            assertEquals(description, doc(1003L).get("description"));
        } finally {
            setAndSave(employeeHelper, employee, "description", description);
        }
        SearchObjDataSyncService.getInstance().deleteDtsConfig(SEARCH_OBJ_NUMBER, "demo_employee");
        assertTrue(configEnables(mappingRule).isEmpty());
    }

    @Test
    void countsAddUpWhileSyncingAndAreIgnoredAfterwards() throws Exception {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hrss_essynrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // Adds are counted while the record is in status "2". Once it is "3", an add of 5 leaves
        // the total at 40.
        record.set("synstatus", "2");
        recordHelper.saveOne(record);
        Long recordId = (Long) record.getPkValue();
        ExecutorService workers = Executors.newFixedThreadPool(4);
        List<Future<?>> adds = new ArrayList<>();
        // Forty adds of 1 from four threads total 40 only if no increment overwrites another.
        for (int i = 0; i < 40; i++) {
            adds.add(workers.submit(() -> SearchObjSyncConfService.addSyncDataCount(recordId, 1)));
        }
        for (Future<?> add : adds) {
            // get waits for each add and rethrows any failure, so the count is read only after all
            // of them finish.
            add.get();
        }
        workers.shutdown();
        assertEquals(40, SearchObjSyncConfService.querySyncDataCount(recordId));

        EsSyncServiceHelper.updateSynStatus(recordId, "3");
        SearchObjSyncConfService.addSyncDataCount(recordId, 5);
        assertEquals(40, SearchObjSyncConfService.querySyncDataCount(recordId));
    }

    @Test
    void aFailingMainFilterQueryFailsTheLoad() {
        HRComplexObjContext context = HRContextCache.getComplexObjContext(SEARCH_OBJ_ID);
        // Adds a filter on a field the main entity lacks to the context from HRContextCache. The
        // load must then fail with a RuntimeException.
        context.getQfilterList().add(new QFilter("nosuchfield", "=", "x"));
        Map<String, Set<String>> fields = ContextParseService.getAllNeedQueryFieldMap(context, new MainEntityTypeUtil());
        assertThrows(RuntimeException.class, () -> EntityDataLoadService.loadSearchObjAllEntityDataMap(context, fields,
                new ArrayList<>(Collections.singletonList(1001L)), new HashMap<>(), SEARCH_OBJ_ID));
    }

    /**
     * Creates the scheme and a hand sync record, schedules the sync at now, runs the due plans and the DTS full sync.
     */
    private static Long syncNow() {
        ESSynSchemeConfigHelp schemeHelp = ESSynSchemeConfigHelp.getInstance();
        schemeHelp.generESSynScheme(SEARCH_OBJ_ID);
        Object schemeId = new HRBaseServiceHelper("hrss_essyncscheme")
                .queryOne("id", new QFilter[] {new QFilter("searchobj", "=", SEARCH_OBJ_ID)}).getPkValue();
        Long recordId = (Long) schemeHelp.saveHandsSynRecord(schemeId).getPkValue();
        Map<String, Object> jobParam = new HashMap<>(4);
        jobParam.put("name", SEARCH_OBJ_NUMBER);
        jobParam.put("recordId", recordId);
        jobParam.put("searchobj", SEARCH_OBJ_ID);
        jobParam.put("searchJobNum", SEARCH_OBJ_NUMBER);
        EsSynDataJobAndPlanService.fixedTimeRelease(jobParam, new Date());
        // runDueJobs returns how many jobs ran, and the plan timed at now must be among them.
        // runFullSyncs is expected to run exactly the one full sync that job started.
        assertTrue(ScheduleServiceHelper.runDueJobs() > 0);
        assertEquals(1, DtsConfigMonitor.get().runFullSyncs());
        return recordId;
    }

    private static void setAndSave(HRBaseServiceHelper helper, DynamicObject row, String field, Object value) {
        row.set(field, value);
        helper.saveOne(row);
    }

    private static java.util.Set<String> aliasIndexes() {
        // The keys of the alias map are the names of the indexes behind the alias.
        return new SmartSearchEsEsStorage().getAliasIndex(EsCommonUtils.getAISearchIndexAliasName("hr", SEARCH_OBJ_ID)).keySet();
    }

    private static Map<String, Object> doc(Object mainId) {
        List<Map<String, Object>> docs = searchDocs(QueryBuilders.termQuery("id", mainId));
        // doc requires exactly one document per main id. The failure message names the id.
        assertEquals(1, docs.size(), "documents of " + mainId);
        return docs.get(0);
    }

    private static List<Map<String, Object>> searchDocs(QueryBuilder query) {
        List<Map<String, Object>> docs = new ArrayList<>();
        // Reads up to 100 hits from offset 0 and keeps each hit's source map.
        for (SearchHit hit : new SearchObjEsOperateService().search(SEARCH_OBJ_ID, Collections.emptyList(), query, "", "", null, 0, 100)
                .getHits().getHits()) {
            docs.add(hit.getSourceAsMap());
        }
        return docs;
    }

    private static List<String> configEnables(String mappingRule) {
        // Returns the distinct fenable values of the rule's configs, or an empty list when none
        // are left.
        return DB.query(DBRoute.basedata, "select distinct fenable from t_dts_datasyncconfig where fmappingrule = ?",
                new Object[] {mappingRule}, (ResultSet rs) -> {
                    List<String> enables = new ArrayList<>();
                    while (rs.next()) {
                        enables.add(rs.getString(1));
                    }
                    return enables;
                });
    }

    @Test
    void aJoinWhoseLeftEntityHasNoLoadedRowsGivesNoNullFilter() {
        HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation();
        // Both conditions join on the left entity's dept field. With an empty map of loaded rows,
        // the expected result is no filter at all, not filters on null values.
        relation.setCondition(List.of(new HRComplexObjConditionRow("dept", "=", "demo_department.id", true),
                new HRComplexObjConditionRow("dept.number", "=", "demo_department.number", true)));
        QFilter[] filters = ContextParseService.getRightQueryFilter(HRContextCache.getComplexObjContext(SEARCH_OBJ_ID),
                relation, new HashMap<>(0));
        assertEquals(0, filters.length);
    }
}
