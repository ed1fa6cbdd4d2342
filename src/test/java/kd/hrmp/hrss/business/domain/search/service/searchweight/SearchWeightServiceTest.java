/*
 * Exercises SearchWeightService.getSearchWeightConfList, which turns a sentence into a GPT filter
 * over the AI scene's word categories plus word configurations that boost matching fields. It also
 * exercises ESSearchService.search, which applies that filter. The first two tests use the current
 * app parameters. The third writes GPT off, then the customer plug-in setting, and restores the
 * saved parameters in a finally block. DemoEnv is started once for the class, and each
 * search-based test uses a page id built from System.nanoTime so their page caches stay apart.
 */
package kd.hrmp.hrss.business.domain.search.service.searchweight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData;
import kd.hrmp.hrss.business.domain.search.service.common.GptFilterUtil;
import kd.hrmp.hrss.business.domain.search.service.query.ESSearchService;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;
import kd.hrmp.hrss.example.AiJobs;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GPT filter of a sentence over the word categories of the demo AI scene (platform GPT stand-in,
 * customer plug-in, GPT off) and the search that uses it.
 */
class SearchWeightServiceTest {

    /**
     * Application id under which the enablegpt and radiogroupfield parameters are read and
     * written.
     */
    private static final String HRSS_APP_ID = "2K8WVB+D8QPE";

    /** The demo scene of page demo_aisearch: word categories dept, city, tdcs_age and a GPT prompt. */
    private static final Long AI_SCENE_ID = 4002L;

    @BeforeAll
    static void startEnv() {
        DemoEnv.start();
    }

    @Test
    void sentenceNamingADepartmentGivesADeptFilterThatTheSearchUses() {
        // A page id unique per run keeps this test's cached analysis separate from other calls.
        String pageId = "ai-test-" + System.nanoTime();
        InputFilterAnalysisRst analysis = SearchWeightService.getInstance().getSearchWeightConfList("部门:研发部", AI_SCENE_ID, pageId);

        assertNotNull(analysis);
        QFilter gptFilter = analysis.getGptFilterResult();
        // The sentence yields one condition, on category dept, using match with the department
        // name as its value.
        assertEquals(Collections.singletonList("dept"), GptFilterUtil.collectCategory(gptFilter));
        assertEquals("match", gptFilter.getCP());
        assertEquals("研发部", gptFilter.getValue());
        // The serialized filter is also cached for the page under last_data# followed by the
        // sentence.
        assertEquals(gptFilter.toSerializedString(), new PageCache(pageId).get("last_data#部门:研发部"));
        List<SmartSearchWordConfig> wordConfigs = analysis.getSearchWordConfigList();
        assertEquals(1, wordConfigs.size());
        // Collects field aliases from every boost group of the single word configuration. The dept
        // category boosts both the employee's department name and the department entity's name.
        Set<String> boostedFields = wordConfigs.get(0).getBoostGroupList().stream()
                .flatMap(group -> group.getEntityList().stream()).map(SmartSearchEntity::getFieldAliasStr)
                .collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("dept.name", "demo_department.name")), boostedFields);

        // The hits must equal the set of employees whose department is 研发部, computed separately by
        // loading all of demo_employee.
        Set<Object> hitNumbers = aiSearchNumbers(pageId, "部门:研发部");
        Set<Object> researchNumbers = Arrays.stream(new HRBaseServiceHelper("demo_employee").loadDynamicObjectArray(new QFilter[0]))
                .filter(employee -> "研发部".equals(employee.getString("dept.name")))
                .map(employee -> employee.getString("number")).collect(Collectors.toSet());
        assertFalse(researchNumbers.isEmpty());
        assertEquals(researchNumbers, hitNumbers);
    }

    @Test
    void sentenceWithDepartmentAndAgeFindsOnlyRowsMeetingBoth() {
        // E006 of 研发部 is 23; the others aged 25 or more work in other departments.
        assertEquals(new HashSet<>(Arrays.asList("E001", "E002")), aiSearchNumbers("ai-test-" + System.nanoTime(), "部门:研发部 年龄>=25"));
    }

    /**
     * The numbers of the rows that the AI scene's word search finds for the sentence, after syncing the demo search object.
     */
    private static Set<Object> aiSearchNumbers(String pageId, String sentence) {
        // Builds the search object's index only when none exists, so repeated calls across tests
        // do not sync again.
        SyncJobs.syncIfNoIndex(DemoEnv.SEARCH_OBJ_NUMBER);
        SearchParam searchParam = new SearchParam();
        searchParam.setSearchObjId(DemoEnv.SEARCH_OBJ_ID);
        searchParam.setSceneId(AI_SCENE_ID);
        searchParam.setPermCtlDymNum(AiJobs.AI_PAGE_NUMBER);
        searchParam.setPageId(pageId);
        searchParam.setSearchContent(sentence);
        // AND logic requires every condition taken from the sentence to hold, which the
        // department-and-age test relies on.
        searchParam.setSearchKeyLogic(SearchKeyLogicEnum.AND);
        searchParam.setCategory(SearchCategoryEnum.WORD_SEARCH);
        // Requests only the number field, with <em> and </em> as highlight tags; the last two
        // arguments bound the rows fetched.
        SmartSearchResp resp = ESSearchService.search(searchParam, Collections.singletonList("number"), null, "<em>", "</em>", 0, 20);
        // Numbers are gathered into a set, so row order and duplicates do not affect the
        // comparison.
        return resp.getRowDataList().stream().map(SmartSearchRowData::getRowData)
                .map(row -> row.get("number").getValue()).collect(Collectors.toSet());
    }

    @Test
    void gptOffGivesNoFilterAndTheCustomerSettingUsesTheRegisteredPlugIn() {
        // An org id of 0 in the context is replaced by 1, so the parameters are read and written
        // under that org.
        long orgId = RequestContext.get().getOrgId() == 0L ? 1L : RequestContext.get().getOrgId();
        // The current parameters are kept so the finally block can put them back.
        Map<String, Object> saved = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(HRSS_APP_ID, orgId));
        try {
            // A copy is edited so that saved stays unchanged for the restore.
            Map<String, Object> params = new HashMap<>(saved);
            params.put("enablegpt", Boolean.FALSE);
            SystemParamServiceHelper.putAppParameter(HRSS_APP_ID, orgId, params);
            // With enablegpt false the service returns null instead of an analysis.
            assertNull(SearchWeightService.getInstance().getSearchWeightConfList("部门:研发部", AI_SCENE_ID, null));

            // extpoint.GptCustomTest (registered by the example) answers a filter of its own whatever the sentence;
            // of its conditions only those on the scene's categories (tdcs_age) are kept.
            params.put("enablegpt", Boolean.TRUE);
            params.put("radiogroupfield", "2");
            SystemParamServiceHelper.putAppParameter(HRSS_APP_ID, orgId, params);
            InputFilterAnalysisRst analysis = SearchWeightService.getInstance().getSearchWeightConfList("部门:研发部", AI_SCENE_ID, null);
            assertNotNull(analysis);
            assertEquals(new HashSet<>(Collections.singletonList("tdcs_age")),
                    new HashSet<>(GptFilterUtil.collectCategory(analysis.getGptFilterResult())));
            // The plug-in's age range survives as two bounds after the leading 1 = 1, and the word
            // configuration's AI field is that category.
            assertEquals("1 = 1 AND tdcs_age >= 25 AND tdcs_age <= 30", analysis.getGptFilterResult().toString());
            assertEquals("tdcs_age", analysis.getSearchWordConfigList().get(0).getAiField());
        } finally {
            // An empty saved map is written back as null rather than as an empty map.
            SystemParamServiceHelper.putAppParameter(HRSS_APP_ID, orgId, saved.isEmpty() ? null : saved);
        }
    }
}
