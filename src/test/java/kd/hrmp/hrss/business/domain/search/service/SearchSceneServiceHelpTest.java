/*
 * Exercises the scene designer helpers on the demo scene and search object. One test adds a field
 * node to the designer's sceneentryentity and removes it by the same node key, expecting the entry
 * to end as it began. Another reads which fields and entities the scenes use. A third filters
 * candidate range fields against the scene's saved searchentryentity. The last writes the scene's
 * fields to hrcs_dynaformctrl and removes them again. The demo environment is started once, before
 * any test.
 */
package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.PageJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scene designer's field entry, its range field picker, its delete guards and the form-control sync of
 * the demo scene.
 */
class SearchSceneServiceHelpTest {

    @BeforeAll
    static void startEnv() {
        DemoEnv.start();
    }

    @Test
    void addingAFieldNodeThenDeletingItLeavesTheSceneEntryAsItWas() {
        // The opened designer holds the model whose scene entry addFieldEntry and deleteFieldEntry
        // change.
        FormView view = PageJobs.openDesigner("demo_emp_scene");
        List<String> before = fieldNumbers(view);
        assertFalse(before.contains("description"));

        // The asserts below show where each part of the node keys lands on the new last row. The
        // number from "field_3208" becomes the query field id 3208, and the number from
        // "entity_3101" becomes the search object entity id 3101. The row also gets fieldsource
        // "1" and type string.
        SearchSceneServiceHelp.addFieldEntry(view, "field_3208", "entity_3101");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("sceneentryentity");
        assertEquals(before.size() + 1, rows.size());
        DynamicObject added = rows.get(rows.size() - 1);
        assertEquals("description", added.getString("fieldnumber"));
        assertEquals("1", added.getString("fieldsource"));
        assertEquals(3208L, added.getLong("queryfield.id"));
        assertEquals(3101L, added.getLong("searchobjentityid.id"));
        assertEquals("string", added.getString("searchfieldtype"));

        SearchSceneServiceHelp.deleteFieldEntry(view, "field_3208");
        // Lists are compared, so removing by the same key must restore both the count and the
        // order of the field numbers.
        assertEquals(before, fieldNumbers(view));
    }

    @Test
    void theGuardsListWhatTheScenesUseAndNothingElse() {
        Set<String> usedFields = SearchSceneServiceHelp.queryUsedField(DemoEnv.SEARCH_OBJ_ID);
        // Joined fields count both under a property path (dept.name) and under an entity-qualified
        // name (demo_department.location). The bare entity number does not count as a used field.
        assertTrue(usedFields.containsAll(List.of("name", "number", "gender", "dept.name", "demo_department.location")));
        assertFalse(usedFields.contains("salary"));
        assertFalse(usedFields.contains("demo_department"));

        Set<String> usedEntities = SearchSceneServiceHelp.queryUsedEntity(DemoEnv.SEARCH_OBJ_ID);
        assertEquals(Set.of("demo_employee", "demo_department"), usedEntities);
    }

    @Test
    void theFieldPickerLeavesOutEveryFieldOfAnExistingRange() {
        DynamicObjectCollection ranges = new HRBaseServiceHelper("hrss_searchscene").loadSingle(DemoEnv.SCENE_ID)
                .getDynamicObjectCollection("searchentryentity");
        List<Map<String, String>> candidates = List.of(Map.of("fieldAlias", "name"), Map.of("fieldAlias", "number"),
                Map.of("fieldAlias", "age"));
        // With the last argument true, the helper drops each candidate whose fieldAlias a saved
        // range already holds. Here name and number go, and only age is left.
        assertEquals(List.of(Map.of("fieldAlias", "age")), SearchSceneServiceHelp.getFilterResult(candidates, ranges, true));
    }

    @Test
    void addDynamicFormControlWritesTheSceneFieldsToTheFormControl() {
        HRBaseServiceHelper formControlHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        QFilter pageFilter = new QFilter("entitytype", "=", DemoEnv.PAGE_NUMBER);
        SearchSceneServiceHelp.addDynamicFormControl(DemoEnv.SCENE_ID);
        try {
            DynamicObject record = formControlHelper.queryOne("id", new QFilter[]{pageFilter});
            assertNotNull(record);
            assertEquals("demo_app", record.getString("app_id"));
            Map<String, String> baseDataByProp = new HashMap<>(4);
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                baseDataByProp.put(row.getString("propkey"), String.valueOf(row.getString("bdtype_id")));
                assertFalse(row.getBoolean("issyspreset"));
            }
            // gender has no base data type, so String.valueOf turns its null bdtype_id into the
            // text "null". dept points at demo_department.
            assertEquals(Map.of("gender", "null", "dept", "demo_department"), baseDataByProp);
        } finally {
            // Removing in finally clears the control record even when an assert fails. The check
            // after it proves that no record for the page is left.
            SearchSceneServiceHelp.removeDynamicFormControl(Collections.singletonList(DemoEnv.SCENE_ID));
        }
        assertFalse(formControlHelper.isExists(new QFilter[]{pageFilter}));
    }

    /**
     * Collects the fieldnumber of each scene entry row, in row order, for before-and-after
     * comparisons.
     */
    private static List<String> fieldNumbers(FormView view) {
        return view.getModel().getEntryEntity("sceneentryentity").stream().map(row -> row.getString("fieldnumber"))
                .collect(Collectors.toList());
    }
}
