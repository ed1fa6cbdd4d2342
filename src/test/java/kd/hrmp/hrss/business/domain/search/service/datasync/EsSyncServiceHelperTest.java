/*
 * Checks the label fields that sync writes into search documents, and the label push that updates
 * them later. The class first runs a full sync of the demo search object. The tests read the label
 * documents through LabelJobs.labelDocs, keyed by document id, and search them with
 * ESSearchService using a single label filter. Every push goes through pushLabels, which waits for
 * the thread pools to go idle, so the push's writes are in the index before any assert reads them.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hrcs.service.HRCSLabelService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData;
import kd.hrmp.hrss.business.domain.search.service.query.ESSearchService;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.LabelJobs;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Label fields in the documents of a full sync (buildLabelEsPropertyValue), found by label filters, and the
 * label push (labelSynESByLastUpdateTime). Demo labels (demo/60-labels.json): 专业技能 8101 = Java开发 8201 on 1001
 * and 1006, 前端开发 8202 on 1002, 直播运营 8204 on 1003, 自动化测试 8203 on 1006; 绩效等级 8102 = 绩效优秀 8211 on 1001,
 * 绩效良好 8212 on 1002 and 1006. A label without an id from the label service is skipped by the push.
 */
class EsSyncServiceHelperTest {

    @BeforeAll
    static void syncDemoSearchObject() {
        DemoEnv.start();
        // Every test here reads documents written by this sync.
        SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER);
    }

    @Test
    void fullSyncWritesLabelValuesThatLabelFiltersFind() {
        Map<String, Map<String, Object>> docs = labelDocs();
        // Only the employees carrying demo labels (1001, 1002, 1003 and 1006) have a label
        // document.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1003", "1006")), docs.keySet());
        Map<String, Object> doc = docs.get("1006");
        Map<String, Object> skill = labelField(doc, "label_8101");
        // Employee 1006 holds two values of label 8101. The values and their ids come in the same
        // order (自动化测试 with 8203, then Java开发 with 8201), so the two lists line up by index.
        assertEquals(Arrays.asList("自动化测试", "Java开发"), skill.get("labelValues"));
        // The ids are compared as Integer values, which is the type the document source returns
        // them in.
        assertEquals(Arrays.asList(8203, 8201), skill.get("labelValuePks"));
        assertEquals("专业技能", skill.get("labelName"));
        // all_label_keys names each label field present in the document, here both labels of
        // employee 1006.
        assertEquals(new HashSet<>(Arrays.asList("label_8101", "label_8102")), new HashSet<>((List<?>) doc.get("all_label_keys")));
        assertTrue(((List<?>) doc.get("all_label_val_txt")).contains("绩效良好"));

        // An "=" filter on a label field matches the value text: 绩效良好 finds 1002 and 1006.
        assertEquals(ids("1002", "1006"), search(new QFilter("label_8102", "=", "绩效良好")));
    }

    @Test
    void labelPushBringsAValueChangedAfterTheLastPushIntoTheDocument() {
        pushLabels();
        // The first push leaves a time record for this search object and demo_employee, as the
        // test name says, against which later changes are measured.
        assertTrue(new HRBaseServiceHelper("hrss_essyntimerecord").isExists(new QFilter[]{
                new QFilter("searchobjid", "=", DemoEnv.SEARCH_OBJ_ID), new QFilter("entitynumber", "=", "demo_employee")}));
        try {
            // Moves employee 1003's 专业技能 value from 直播运营 8204 to Java开发 8201.
            LabelJobs.setLabelValue("1003", 8101L, 8201L);
            pushLabels();
            assertEquals(Arrays.asList("Java开发"), labelField(labelDocs().get("1003"), "label_8101").get("labelValues"));
            // An "in" filter takes label value ids. After the push, 8201 is held by 1001, 1003 and
            // 1006.
            assertEquals(ids("1001", "1003", "1006"), search(new QFilter("label_8101", "in", Arrays.asList(8201L))));
        } finally {
            // The finally puts 8204 back and pushes again. The assert after it checks that the
            // restore reached the document.
            LabelJobs.setLabelValue("1003", 8101L, 8204L);
            pushLabels();
        }
        assertEquals(Arrays.asList("直播运营"), labelField(labelDocs().get("1003"), "label_8101").get("labelValues"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void labelPushSkipsALabelWithoutAnId() throws Exception {
        // Reaches HRMServiceHelper's private static SERVICES map through reflection. It swaps the
        // label service for one that adds, to every label object it returns, a label with only a
        // labelNumber and no id. The finally puts the original service back.
        Field servicesField = HRMServiceHelper.class.getDeclaredField("SERVICES");
        servicesField.setAccessible(true);
        Map<String, Object> services = (Map<String, Object>) servicesField.get(null);
        Object labelService = services.get("hrcs.IHRCSLabelService");
        services.put("hrcs.IHRCSLabelService", new HRCSLabelService() {
            @Override
            public Map<String, Object> queryLabelObjectsByEntityNumber(String entityNumber) {
                Map<String, Object> answer = super.queryLabelObjectsByEntityNumber(entityNumber);
                for (Map<String, Object> labelObject : (List<Map<String, Object>>) answer.get("resultList")) {
                    ((List<Map<String, Object>>) labelObject.get("labels")).add(new HashMap<>(Collections.singletonMap("labelNumber", "noid")));
                }
                return answer;
            }
        });
        try {
            // The test passes if the push completes without throwing.
            pushLabels();
        } finally {
            services.put("hrcs.IHRCSLabelService", labelService);
        }
    }

    private static void pushLabels() {
        EsSyncServiceHelper.labelSynESByLastUpdateTime(null, null, null);
        // awaitIdle blocks until the pools have no work left, so the reads that follow see the
        // pushed values.
        ThreadPools.awaitIdle();
    }

    private static Map<String, Map<String, Object>> labelDocs() {
        return LabelJobs.labelDocs(DemoEnv.SEARCH_OBJ_ID).stream().collect(Collectors.toMap(doc -> (String) doc.get("id"), Function.identity()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> labelField(Map<String, Object> doc, String field) {
        // A label field holds a list of entries. This helper requires exactly one entry and
        // returns it.
        List<Map<String, Object>> values = (List<Map<String, Object>>) doc.get(field);
        assertEquals(1, values.size());
        return values.get(0);
    }

    private static Set<String> search(QFilter labelFilter) {
        SearchParam param = new SearchParam();
        param.setSearchObjId(DemoEnv.SEARCH_OBJ_ID);
        param.setSceneId(DemoEnv.SCENE_ID);
        param.setPermCtlDymNum(DemoEnv.PAGE_NUMBER);
        param.setSearchContent("");
        param.setSearchKeyLogic(SearchKeyLogicEnum.OR);
        // Searches the demo scene with empty search text and OR key logic. It reads up to 20 rows
        // from offset 0 and returns their ids as strings, whatever type they are stored as.
        List<SmartSearchRowData> rows = ESSearchService.search(param, Arrays.asList("id", "name"), new QFilter[]{labelFilter},
                "<em>", "</em>", 0, 20).getRowDataList();
        return rows.stream().map(row -> String.valueOf(row.getRowData().get("id").getValue())).collect(Collectors.toSet());
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
