/*
 * Runs searches with logging on through UserSearchLogService.asynSaveUserSearchLog and checks what
 * the logging task stores. That covers keyword counts per scene, each user's recent-keyword list,
 * and the filter text written to the log in a readable and a serialized form. Every search waits
 * for the thread pool to go idle, so the asynchronous save has finished before anything is read
 * back. The current user is set through RequestContext and cleared after each test, so a user id
 * never carries over into the next test.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Searches with recordSearchLog write the search log and the user's keyword history (the asynchronous
 * task run by the ThreadPools stand-in); the log's filter text names fields and operators the way a reader sees them.
 */
class UserSearchLogServiceTest {

    @AfterEach
    void defaultUser() {
        // Clears the context set by asUser so the next test starts with no current user.
        RequestContext.set(null);
    }

    @Test
    void searchesAreCountedAndTheUserKeepsTenNewestKeywords() throws Exception {
        DemoEnv.start();
        // User 901 runs three searches, two with the same keyword. start is taken before them so
        // that queryTopSearchKey counts only these searches.
        asUser(901L);
        Date start = new Date();
        search(DemoEnv.SCENE_ID, "研发部", null);
        search(DemoEnv.SCENE_ID, "张伟", null);
        search(DemoEnv.SCENE_ID, "研发部", null);

        List<String> counts = UserSearchLogService.queryTopSearchKey(DemoEnv.SCENE_ID, DemoEnv.PAGE_NUMBER, start,
                null, 10).stream().map(count -> count.getKeyword() + "=" + count.getsCount()).collect(Collectors.toList());
        // Counts come back largest first. The user's own list holds each keyword once, newest
        // first, so the repeated 研发部 stays at the head.
        assertEquals(Arrays.asList("研发部=2", "张伟=1"), counts);
        assertEquals(Arrays.asList("研发部", "张伟"), myKeywords());

        List<String> expected = new ArrayList<>(Arrays.asList("研发部", "张伟"));
        // Nine more distinct keywords are each put at the front of the expected list, making
        // eleven distinct keywords in all.
        for (int i = 1; i <= 9; i++) {
            search(DemoEnv.SCENE_ID, "词" + i, null);
            expected.add(0, "词" + i);
        }
        // The eleventh distinct keyword drops the oldest one ("张伟").
        expected.remove("张伟");
        assertEquals(expected, myKeywords());

        // Removing one keyword of user 901 leaves the rest of the list in its order.
        UserSearchLogService.removeUserKeywords(DemoEnv.SCENE_ID, DemoEnv.PAGE_NUMBER, 901L, "词5");
        expected.remove("词5");
        assertEquals(expected, myKeywords());
    }

    @Test
    void loggedFilterReadsAsTextWithFieldNamesAndOperatorTitles() throws Exception {
        DemoEnv.start();
        asUser(902L);
        // A scene with two result fields, a custom filter on age (demo custom filter 12601) and no weight
        // configuration.
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrss_searchscene");
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        scene.set("number", "log_test_scene");
        scene.set("name", "日志测试场景");
        scene.set("enable", "1");
        scene.set("searchobj", DemoEnv.SEARCH_OBJ_ID);
        // Result fields: age under its field name, gender under a view name; the other fields stay hidden.
        DynamicObjectCollection fieldRows = scene.getDynamicObjectCollection("sceneentryentity");
        // Each pair is a query field id and a view name. Gender carries a view name, so the log
        // text shows 员工性别 for it.
        for (Object[] field : new Object[][]{{3203L, ""}, {3206L, "员工性别"}}) {
            DynamicObject fieldRow = new DynamicObject(fieldRows.getDynamicObjectType());
            fieldRow.set("queryfield", field[0]);
            fieldRow.set("fieldsource", "1");
            fieldRow.set("viewname", field[1]);
            fieldRows.add(fieldRow);
        }
        DynamicObjectCollection filterRows = scene.getDynamicObjectCollection("filterentryentity");
        DynamicObject ageFilter = new DynamicObject(filterRows.getDynamicObjectType());
        ageFilter.set("fieldtype", "field");
        ageFilter.set("searchobjfield", 3203L);
        ageFilter.set("customfilter", 12601L);
        filterRows.add(ageFilter);
        // saveOne returns the new scene's id, which both the search and the log lookup use.
        long sceneId = (Long) sceneHelper.saveOne(scene);

        // The three filters cover the age custom filter with option key middle, an OR of gender
        // and department name, and an IN on names. Each kind has its own rendering in the log
        // text.
        QFilter[] filters = {
            new QFilter("age$middle", "=", "middle"),
            new QFilter("gender", "=", "2").or(new QFilter("dept.name", "like", "%研发%")),
            new QFilter("name", "in", Arrays.asList("张伟", "李娜"))};
        // An empty keyword, so only the filters feed the log.
        search(sceneId, "", filters);

        DynamicObject log = new HRBaseServiceHelper("hrss_usersearchlog").queryOne("viewfilter,runfilter",
                new QFilter[]{new QFilter("searchscene", "=", sceneId)});
        // viewfilter joins top-level filters with 并且 and a CRLF and wraps the OR group in
        // parentheses. Fields appear by display name (the view name for gender), operators by
        // title, and the custom filter's option key becomes its label text.
        assertEquals("自定义过滤项#年龄 等于 '30至39岁' 并且\r\n"
                + "(员工性别 等于 '2' 或者\r\n所属部门 包含 '%研发%') 并且\r\n"
                + "姓名 在...中 ('张伟','李娜')", log.getString("viewfilter"));
        // runfilter must equal exactly what QFilterSaveLogHelper serializes for the same filter
        // array.
        assertEquals(QFilterSaveLogHelper.qfilterArrSerializedString(filters), log.getString("runfilter"));
    }

    private static void asUser(long userId) {
        // Only the current user id is set, since the logging code takes the user from the request
        // context.
        RequestContext context = new RequestContext();
        context.setCurrUserId(userId);
        RequestContext.set(context);
    }

    /**
     * Builds the parameters the service reads: scene, permission page, keyword and the logging
     * flag. It loads the scene's configuration for the search field list and passes both, with the
     * filters, to the asynchronous save. It then waits for the pool to go idle.
     */
    private static void search(long sceneId, String keyword, QFilter[] filters) throws InterruptedException {
        SearchParam searchParam = new SearchParam();
        searchParam.setSceneId(sceneId);
        searchParam.setPermCtlDymNum(DemoEnv.PAGE_NUMBER);
        searchParam.setSearchContent(keyword);
        searchParam.setRecordSearchLog(true);
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConf(sceneId);
        UserSearchLogService.asynSaveUserSearchLog(searchParam, filters,
                SearchSceneBusQueryService.genSearchFieldList(sceneDyo, DemoEnv.SEARCH_OBJ_ID), null, null);
        ThreadPools.awaitIdle();
        // Search times are kept to the millisecond; keep each search's time distinct.
        Thread.sleep(5);
    }

    /**
     * Reads up to 20 keywords of the current user for the demo scene, so a list kept longer than
     * ten would show.
     */
    private static List<String> myKeywords() {
        return UserSearchLogService.queryUserTopKeywords(DemoEnv.SCENE_ID, DemoEnv.PAGE_NUMBER,
                RequestContext.get().getCurrUserId(), 20);
    }
}
