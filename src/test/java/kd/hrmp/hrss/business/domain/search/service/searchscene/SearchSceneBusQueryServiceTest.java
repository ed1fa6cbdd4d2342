/*
 * Loads the scene configuration for a search page and checks the business object that
 * genSearchSceneBo builds from it. This covers result field display names and visibility, the
 * search mode of each field in the first search range, and a filter's preview values. The second
 * test swaps the first filter's field for the age query field. It shows that a filter over a plain
 * field takes its preview values from its own entity's rows, keyed by record id.
 */
package kd.hrmp.hrss.business.domain.search.service.searchscene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * The scene bound to the demo search page and its front-end configuration (demo/40-scene.json): the result
 * fields shown or hidden, the search modes of a range and a filter's preview values from the enabled departments, or
 * from the rows of its own entity for a plain field.
 */
class SearchSceneBusQueryServiceTest {

    @Test
    void searchPageGivesItsSceneConfiguration() {
        DemoEnv.start();
        // An unknown page number yields null.
        assertNull(SearchSceneBusQueryService.loadSceneConfBySearchPage("no_such_page"));
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConfBySearchPage(DemoEnv.PAGE_NUMBER);
        assertEquals(DemoEnv.SCENE_ID, sceneDyo.getPkValue());

        SearchSceneBo sceneBo = SearchSceneBusQueryService.genSearchSceneBo(sceneDyo, DemoEnv.PAGE_NUMBER, null);
        assertEquals(DemoEnv.SEARCH_OBJ_ID, sceneBo.getSearchObjId());
        // Fields are keyed by alias; Collectors.toMap throws on a duplicate key, so the scene's
        // aliases must be distinct for this to pass.
        Map<String, SearchFieldBo> fields = sceneBo.getSearchFieldList().stream()
                .collect(Collectors.toMap(SearchFieldBo::getFieldAlias, Function.identity()));
        assertEquals("员工姓名", fields.get("name").getDisplayName());
        assertTrue(fields.get("demo_department.location").isDisplayView());
        assertFalse(fields.get("salary").isDisplayView());

        // The first range searches name fuzzily and number exactly, in that order.
        List<SearchRangFieldBo> nameOrNumber = sceneBo.getSearchRangeList().get(0).getSearchRangFieldList();
        assertEquals(List.of("name FUZZY_SEARCH", "number EXACT_SEARCH"), nameOrNumber.stream()
                .map(rangeField -> rangeField.getRangeNumber() + " " + rangeField.getSearchMode()).collect(Collectors.toList()));

        // The second filter is on dept.name; its preview map holds the enabled departments, id to
        // name.
        SearchFilterBo deptFilter = sceneBo.getSearchFilterList().get(1);
        assertEquals("dept.name", deptFilter.getFieldAlias());
        assertEquals("demo_department", deptFilter.getRealEntityNumber());
        assertEquals(Map.of(2001L, "研发部", 2002L, "市场部"), deptFilter.getPartFilterValMap());
    }

    @Test
    void aFilterOnAPlainFieldPreviewsTheValuesOfItsEntity() {
        DemoEnv.start();
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConfBySearchPage(DemoEnv.PAGE_NUMBER);
        DynamicObject ageField = new HRBaseServiceHelper("hrss_schobjqueryfield").loadSingle(3203L);
        // Changes only the loaded configuration object in memory; nothing is saved, so the other
        // test is unaffected.
        sceneDyo.getDynamicObjectCollection("filterentryentity").get(0).set("searchobjfield", ageField);

        SearchFilterBo ageFilter = SearchSceneBusQueryService.genSearchSceneBo(sceneDyo, DemoEnv.PAGE_NUMBER, null)
                .getSearchFilterList().get(0);
        assertEquals("demo_employee", ageFilter.getRealEntityNumber());
        // Preview values are keyed by record id; employee 1001's age is 28.
        assertEquals(28, ageFilter.getPartFilterValMap().get(1001L));
    }
}
