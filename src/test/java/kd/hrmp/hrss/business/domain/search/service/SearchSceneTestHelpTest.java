/*
 * Runs the scene test page against the demo AI scene once the demo search object has been synced.
 * Each test opens the test page, switches it to scene 4002, puts the search word in the page cache
 * and calls searchSceneQuery. The result is then parsed as JSON from the customsearch control.
 * There the found rows sit under data.valueList, and the weight link fields under
 * data.searchLink.searchEntity[0].searchField.
 */
package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.PageJobs;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scene test page searches the demo AI scene (4002) and shows the rows the search finds, with the
 * search link of its weight rows.
 */
class SearchSceneTestHelpTest {

    private static final long AI_SCENE_ID = 4002L;

    @BeforeAll
    static void syncDemoSearchObject() {
        DemoEnv.start();
        // The search reads indexed documents, so the search object must have an index before any
        // test queries it.
        SyncJobs.syncIfNoIndex(DemoEnv.SEARCH_OBJ_NUMBER);
    }

    @Test
    void searchSceneQueryShowsTheRowsTheSearchFinds() {
        FormView view = PageJobs.openTestPage();
        SearchSceneTestHelp testHelp = SearchSceneTestHelp.getInstance();
        testHelp.changeSearchScene(view, AI_SCENE_ID);
        view.getPageCache().put("searchWord", "张伟");

        testHelp.searchSceneQuery(view, PageJobs.searchParam(view, "张伟"), 1L, new ArrayList<>());

        JSONObject data = JSON.parseObject(view.getControl("customsearch").getData());
        assertEquals("searchResult", data.getString("method"));
        JSONObject result = data.getJSONObject("data");
        JSONArray rows = result.getJSONArray("valueList");
        // Only employee E001 matches 张伟 in the demo data. Its age is read as text, so the check
        // compares the string "28".
        assertEquals(1, rows.size());
        assertEquals("E001", rows.getJSONObject(0).getString("number"));
        assertEquals("28", rows.getJSONObject(0).getString("age"));
        JSONArray linkFields = result.getJSONObject("searchLink").getJSONArray("searchEntity").getJSONObject(0)
                .getJSONArray("searchField");
        List<String> linkIds = linkFields.stream().map(field -> ((JSONObject) field).getString("id")).collect(Collectors.toList());
        // The list's size equals its distinct count only if no field id is linked twice.
        assertEquals(linkIds.size(), linkIds.stream().distinct().count());
    }

    @Test
    void aWeightRowWithoutFieldsLinksEveryQueryFieldOfTheSearchObject() {
        // The second sub-row of the first entry of weight 7002 gets an empty fieldid and is saved.
        // The finally puts "description" back, so other tests see the demo weight unchanged.
        HRBaseServiceHelper weightHelper = new HRBaseServiceHelper("hrss_searchweight");
        DynamicObject weight = weightHelper.loadSingle(7002L);
        DynamicObject descriptionRow = weight.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(1);
        descriptionRow.set("fieldid", "");
        weightHelper.updateOne(weight);
        try {
            FormView view = PageJobs.openTestPage();
            SearchSceneTestHelp testHelp = SearchSceneTestHelp.getInstance();
            testHelp.changeSearchScene(view, AI_SCENE_ID);
            view.getPageCache().put("searchWord", "张伟");
            testHelp.searchSceneQuery(view, PageJobs.searchParam(view, "张伟"), 1L, new ArrayList<>());

            JSONArray linkFields = JSON.parseObject(view.getControl("customsearch").getData()).getJSONObject("data")
                    .getJSONObject("searchLink").getJSONArray("searchEntity").getJSONObject(0).getJSONArray("searchField");
            List<String> numbers = linkFields.stream().map(field -> ((JSONObject) field).getString("number")).collect(Collectors.toList());
            // name and number, then every query field of the search object in place of the empty row
            assertEquals(2 + testHelp.getSearchFieldBySearchObjId(DemoEnv.SEARCH_OBJ_ID).length, numbers.size());
            // Two sample query fields of the search object confirm that the widened link list
            // really holds them.
            assertTrue(numbers.containsAll(List.of("salary", "demo_department.location")));
        } finally {
            descriptionRow.set("fieldid", "description");
            weightHelper.updateOne(weight);
        }
    }
}
