/*
 * Runs smart search end to end over the demo search object: @BeforeAll starts the demo environment
 * and syncs the search object once, and each test builds a SearchParam with param, calls
 * ESSearchService through the search helpers and compares the sorted employee numbers of the
 * flattened rows. Tests that need a data rule, a filter scene or a temporary table create it and
 * remove it in finally, so later tests see the demo data unchanged. Two tests go below the
 * service: one reads the query text EsQueryBuilder builds from a QFilter, the other loads
 * multi-language names into result rows through MuliLangFieldLoader.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.common.SearchResultUtil;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Smart search over the demo search object after a sync (the planned sync of the example).
 * Demo employees: E001 张伟 28 研发部(深圳) "Java 后端 搜索引擎", E002 李娜 32 研发部, E003 王芳 26 市场部(上海),
 * E004 刘洋 41 市场部, E005 陈静 35 财务部(北京), E006 赵磊 23 研发部; labels 专业技能 (8101) and 绩效等级 (8102).
 */
class ESSearchServiceTest {

    /**
     * Highlight tags passed to every search and to dataSpread; rows still show them around matched
     * words, as in "<em>张伟</em>".
     */
    private static final String PRE = "<em>";

    private static final String POST = "</em>";

    @BeforeAll
    static void syncDemoSearchObject() {
        DemoEnv.start();
        // Every test reads the data this sync puts into the search object.
        SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER);
    }

    @Test
    void wordFoundInOneRowComesBackHighlighted() {
        // dept.name and demo_department.location come from the related department, flattened into
        // dotted keys of the employee row.
        List<Map<String, Object>> rows = rows(search(param("张伟", SearchKeyLogicEnum.OR), null));
        assertEquals(1, rows.size());
        assertEquals("E001", rows.get(0).get("number"));
        assertEquals("<em>张伟</em>", rows.get(0).get("name"));
        assertEquals("研发部", rows.get(0).get("dept.name"));
        assertEquals("深圳", rows.get(0).get("demo_department.location"));
    }

    @Test
    void andNeedsEveryWordAndOrAnyWord() {
        // AND needs both names in one row and no employee has both; OR returns each of the two.
        assertEquals(Collections.emptyList(), numbers(search(param("张伟 李娜", SearchKeyLogicEnum.AND), null)));
        assertEquals(Arrays.asList("E001", "E002"), numbers(search(param("张伟 李娜", SearchKeyLogicEnum.OR), null)));
        // "Java" is in E001's description, "研发部" in the related department's name.
        assertEquals(Collections.singletonList("E001"), numbers(search(param("Java 研发部", SearchKeyLogicEnum.AND), null)));
    }

    @Test
    void entityAndFieldRangesFindRowsThroughTheRelatedEntity() {
        // An ENTITY target limits the search to the named entity; the department name 研发部 reaches
        // its three employees, E001, E002 and E006.
        SearchParam entity = param("研发部", SearchKeyLogicEnum.OR);
        entity.setSearchTargetType(SearchTargetTypeEnum.ENTITY);
        entity.setSearchRangFieldList(Collections.singletonList(new SearchRangFieldBo("demo_department", null)));
        assertEquals(Arrays.asList("E001", "E002", "E006"), numbers(search(entity, null)));
        // The employee's own weighted fields (name, number, description) do not hold the word.
        entity.setSearchRangFieldList(Collections.singletonList(new SearchRangFieldBo("demo_employee", null)));
        assertEquals(Collections.emptyList(), numbers(search(entity, null)));

        // A FIELDS target searches the one listed field with its own mode; both market employees
        // are in 上海.
        SearchParam fields = param("上海", SearchKeyLogicEnum.OR);
        fields.setSearchTargetType(SearchTargetTypeEnum.FIELDS);
        fields.setSearchRangFieldList(Collections.singletonList(
                new SearchRangFieldBo("demo_department.location", SearchModeEnum.WORD_OR_PHRASE_SEARCH)));
        List<Map<String, Object>> rows = rows(search(fields, null));
        assertEquals(Arrays.asList("E003", "E004"), numbers(rows));
        rows.forEach(row -> assertEquals("<em>上海</em>", row.get("demo_department.location")));
    }

    @Test
    void numberFilterAndPermissionRuleNarrowTheResult() {
        // Empty content is accepted when a filter is given; age over 30 selects E002 (32), E004
        // (41) and E005 (35).
        QFilter[] overThirty = {QFilter.of("age > 30")};
        assertEquals(Arrays.asList("E002", "E004", "E005"), numbers(search(param("", SearchKeyLogicEnum.OR), overThirty)));
        assertEquals(Arrays.asList("E001", "E002", "E006"), numbers(search(param("研发部", SearchKeyLogicEnum.OR), null)));
        // age >= 25 drops E006 (23) from the 研发部 hits.
        assertEquals(Arrays.asList("E001", "E002"),
                numbers(search(param("研发部", SearchKeyLogicEnum.OR), new QFilter[]{QFilter.of("age >= 25")})));

        // The data-permission rule of the user on the page is added to the caller's filters.
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_datarule");
        // The rule is saved for the current user and for the page that param sets as the
        // permission page, which is how the search finds it.
        DynamicObject rule = ruleHelper.generateEmptyDynamicObject();
        rule.set("user", RequestContext.get().getCurrUserId());
        rule.set("page", DemoEnv.PAGE_NUMBER);
        rule.set("rule", "age < 40");
        ruleHelper.saveOne(rule);
        try {
            // age < 40 from the rule, together with age > 30, leaves E002 (32) and E005 (35) and
            // drops E004 (41).
            assertEquals(Arrays.asList("E002", "E005"), numbers(search(param("", SearchKeyLogicEnum.OR), overThirty)));
        } finally {
            // Deleted in finally so the rule never narrows the other tests.
            ruleHelper.deleteOne(rule.getPkValue());
        }
    }

    @Test
    void customAndLabelFiltersOfTheSceneNarrowTheResult() {
        // A scene with a custom filter on age (demo custom filter 12601), a single-label filter (专业技能) and a
        // multi-label filter (专业技能 or 绩效等级).
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrss_searchscene");
        // A temporary scene on the demo search object; its filter rows are what the later QFilter
        // field names refer to.
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        scene.set("number", "search_filter_scene");
        scene.set("name", "过滤测试场景");
        scene.set("enable", "1");
        scene.set("searchobj", DemoEnv.SEARCH_OBJ_ID);
        DynamicObjectCollection filterRows = scene.getDynamicObjectCollection("filterentryentity");
        // filterRow takes name/value pairs after the field type; this row ties custom filter 12601
        // to a search-object field.
        filterRows.add(filterRow(filterRows, 94033L, "field", "searchobjfield", 3203L, "customfilter", 12601L));
        filterRows.add(filterRow(filterRows, 94034L, "label", "labeltype", "0", "labelfilterid", 8101L));
        filterRows.add(filterRow(filterRows, 94035L, "label", "labeltype", "1", "labeldefaultviewid",
                "demo_employee.8101,demo_employee.8102"));
        sceneHelper.saveOne(scene);
        try {
            SearchParam param = param("", SearchKeyLogicEnum.OR);
            param.setSceneId((Long) scene.getPkValue());
            List<String> fields = Collections.singletonList("number");
            // Item "middle" of filter 12601 is age >= 30 and < 40, so E002 (32) and E005 (35)
            // match.
            assertEquals(Arrays.asList("E002", "E005"), numbers(search(param, fields, QFilter.of("age$middle = 1"))));
            assertEquals(Collections.singletonList("E004"), numbers(search(param, fields, QFilter.of("age$senior = 1"))));
            // The single-label filter on 8101 gives E001 and E006 both by the text 'Java开发' and by
            // the number 8201.
            assertEquals(Arrays.asList("E001", "E006"), numbers(search(param, fields, QFilter.of("label_8101 = 'Java开发'"))));
            assertEquals(Arrays.asList("E001", "E006"), numbers(search(param, fields, QFilter.of("label_8101 = 8201"))));
            // The field name is multiple_label_ plus the id of the multi-label filter row (94035);
            // either listed value is enough.
            assertEquals(Arrays.asList("E001", "E003"),
                    numbers(search(param, fields, QFilter.of("multiple_label_94035 in ('绩效优秀', '直播运营')"))));
        } finally {
            // Removed in finally so no later test sees the scene.
            sceneHelper.deleteOne(scene.getPkValue());
        }
    }

    @Test
    void emptyContentWithoutFilterGivesTheCodesError() {
        // Empty content with no filter at all is rejected with the service's own message.
        KDBizException exception = assertThrows(KDBizException.class, () -> search(param("", SearchKeyLogicEnum.OR), null));
        assertTrue(exception.getMessage().contains("请设置搜索条件。"), exception.getMessage());
    }

    @Test
    void searchAfterPagesWithTheReturnedSortValues() {
        // Page size 2 over the three 研发部 employees.
        SearchParam param = param("研发部", SearchKeyLogicEnum.OR);
        SmartSearchResp first = ESSearchService.searchAfter(param, null, null, PRE, POST, null, 2);
        assertEquals(3, first.getTotalHits().value);
        assertEquals(Arrays.asList("E001", "E002"), numbers(first));
        // The sort values of the page's last row, here "1002", are the key for the next page.
        assertArrayEquals(new Object[]{"1002"}, first.getObjSortValues());

        // Passing the previous sort values resumes after E002.
        SmartSearchResp second = ESSearchService.searchAfter(param, null, null, PRE, POST, first.getObjSortValues(), 2);
        assertEquals(Collections.singletonList("E006"), numbers(second));
        assertNotNull(second.getObjSortValues());

        SmartSearchResp third = ESSearchService.searchAfter(param, null, null, PRE, POST, second.getObjSortValues(), 2);
        assertEquals(Collections.emptyList(), numbers(third));
        // An empty page returns null sort values, which ends the paging.
        assertNull(third.getObjSortValues());
    }

    @Test
    void labelFilterWithNoValueOrAnEmptyInList() {
        // Employees without a 专业技能 (8101) label: E004 and E005.
        assertEquals(Arrays.asList("E004", "E005"),
                numbers(search(param("", SearchKeyLogicEnum.OR), new QFilter[]{QFilter.of("label_8101 is null")})));
        // An empty "in" list matches no row rather than every row.
        assertEquals(Collections.emptyList(), numbers(search(param("", SearchKeyLogicEnum.OR),
                new QFilter[]{new QFilter("label_8101", "in", new ArrayList<>())})));
    }

    @Test
    void gptFilterLeavesOutConditionsWithoutWeightOrValue() {
        // Weight configuration for "dept": one boost group with weight 3 covering the employee's
        // dept.name and the department entity.
        HRComplexObjContext context = HRContextCache.getComplexObjContext(DemoEnv.SEARCH_OBJ_ID);
        SmartSearchBoostGroup deptGroup = new SmartSearchBoostGroup(3f);
        deptGroup.setEntityList(Arrays.asList(new SmartSearchEntity("demo_employee", "demo_employee", "dept.name"),
                new SmartSearchEntity("demo_department", "demo_department", null)));
        SmartSearchWordConfig dept = new SmartSearchWordConfig("dept");
        dept.setBoostGroupList(Collections.singletonList(deptGroup));
        List<SmartSearchWordConfig> configs = Collections.singletonList(dept);

        // "city" has no weight configuration: only the department condition is searched.
        QFilter deptAndCity = new QFilter("dept", "match", "研发部").and("city", "match", "深圳");
        // The query built from the filter holds 研发部 but not 深圳, since "city" has no configuration.
        String query = String.valueOf(EsQueryBuilder.getQueryBuilder(context, ESSearchTypeEnum.MATCH, deptAndCity, configs));
        assertTrue(query.contains("研发部") && !query.contains("深圳"), query);
        // A condition without a value searches the configured field, not the whole department.
        query = String.valueOf(EsQueryBuilder.getQueryBuilder(context, ESSearchTypeEnum.MATCH,
                new QFilter("dept", "is null", null), configs));
        // The text names dept.name and holds no multi_match.
        assertTrue(query.contains("dept.name") && !query.contains("multi_match"), query);
    }

    @Test
    void multiLanguageFieldsOfTwoAliasesOnOneTableGetTheirOwnRows() {
        DBRoute route = DBRoute.of("hr");
        // A table of this test's own, dropped in finally whatever the assertions do.
        HRDBUtil.execute(route, "create table t_test_dept_l (fid bigint, fname varchar(50), flocaleid varchar(10))", null);
        try {
            HRDBUtil.execute(route, "insert into t_test_dept_l values (2001, '研发部', 'zh_CN'), (2002, '市场部', 'zh_CN')", null);
            Map<String, Object> row = new HashMap<>();
            // Two aliases point at the same table with different ids; each must get its own name,
            // not share one.
            row.put("dept1.id", 2001L);
            row.put("dept2.id", 2002L);

            new MuliLangFieldLoader().reloadMuliLangField(Collections.singletonList(row),
                    HRContextCache.getComplexObjContext(DemoEnv.SEARCH_OBJ_ID),
                    Arrays.asList(langField("dept1"), langField("dept2")));

            assertEquals("研发部", String.valueOf(row.get("dept1.name")));
            assertEquals("市场部", String.valueOf(row.get("dept2.name")));
        } finally {
            HRDBUtil.execute(route, "drop table t_test_dept_l", null);
        }
    }

    /**
     * Describes a multi-language name field under entityAlias, read from column fname of
     * t_test_dept_l by fid; the test rows carry the ids under dept1.id and dept2.id.
     */
    private static EntityFieldInfo langField(String entityAlias) {
        EntityFieldInfo field = new EntityFieldInfo();
        field.setAlias(entityAlias + ".name");
        field.setDbField("fname");
        field.setFieldEntityAlias(entityAlias);
        field.setFieldEntityNumber("demo_department");
        field.setMultiLangField(true);
        field.setMultiLanguageTb("t_test_dept_l");
        field.setPkField("id");
        field.setPkDbField("fid");
        return field;
    }

    /**
     * Every search runs on the demo object and scene, with the demo page as the permission page,
     * as a word search.
     */
    private static SearchParam param(String content, SearchKeyLogicEnum logic) {
        SearchParam param = new SearchParam();
        param.setSearchObjId(DemoEnv.SEARCH_OBJ_ID);
        param.setSceneId(DemoEnv.SCENE_ID);
        param.setPermCtlDymNum(DemoEnv.PAGE_NUMBER);
        param.setSearchContent(content);
        param.setSearchKeyLogic(logic);
        param.setCategory(SearchCategoryEnum.WORD_SEARCH);
        return param;
    }

    /**
     * values alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException
     * when the last name has no value.
     */
    private static DynamicObject filterRow(DynamicObjectCollection rows, long id, String fieldType, Object... values) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", id);
        row.set("fieldtype", fieldType);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    private static SmartSearchResp search(SearchParam param, QFilter[] qFilters) {
        // First page, from row 0 up to 20 rows, with a null field list.
        return ESSearchService.search(param, null, qFilters, PRE, POST, 0, 20);
    }

    /**
     * Wraps the single filter in an array and passes the field list.
     */
    private static SmartSearchResp search(SearchParam param, List<String> fields, QFilter qFilter) {
        return ESSearchService.search(param, fields, new QFilter[]{qFilter}, PRE, POST, 0, 20);
    }

    private static List<Map<String, Object>> rows(SmartSearchResp resp) {
        // Flattens the response rows into maps with dotted keys such as dept.name, keeping the
        // highlight tags.
        return SearchResultUtil.dataSpread(resp.getRowDataList(), PRE, POST);
    }

    private static List<String> numbers(SmartSearchResp resp) {
        return numbers(rows(resp));
    }

    private static List<String> numbers(List<Map<String, Object>> rows) {
        // Copied into an ArrayList because Collectors.toList does not promise a mutable list;
        // sorting makes the comparisons independent of hit order.
        List<String> numbers = new ArrayList<>(rows.stream().map(row -> (String) row.get("number")).collect(Collectors.toList()));
        Collections.sort(numbers);
        return numbers;
    }
}
