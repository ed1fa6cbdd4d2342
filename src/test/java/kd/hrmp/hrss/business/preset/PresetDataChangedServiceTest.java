/*
 * Saves two preset search objects, each with a preset scene and a change-log entry for that scene.
 * It passes the scenes to PresetDataChangedService.doPresetDataChanged, which does its work on the
 * thread pool. One log changes name; the other changes only modifier and modifytime. The test then
 * reads the hrcs_presetchange marks per search object: the changed object must have exactly one
 * mark despite being handled twice, and the other none.
 */
package kd.hrmp.hrss.business.preset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * A preset scene whose change log shows a real change marks its search object once; a preset scene whose
 * log holds only ignored keys does not.
 */
class PresetDataChangedServiceTest {

    /**
     * Used by saveScene, which is therefore an instance method unlike the other helpers.
     */
    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrss_searchscene");

    @Test
    void sceneWithLoggedChangeIsMarkedOnceAndSceneWithoutChangeIsNot() {
        DemoEnv.start();
        long changedObjId = saveSearchObject("preset_test_changed");
        long unchangedObjId = saveSearchObject("preset_test_unchanged");
        DynamicObject changedScene = saveScene(changedObjId,
                "{\"name\":{\"old\":\"场景\",\"new\":\"新场景\"},\"modifytime\":{\"old\":\"1\",\"new\":\"2\"}}");
        DynamicObject unchangedScene = saveScene(unchangedObjId,
                "{\"modifier\":{\"old\":\"1\",\"new\":\"2\"},\"modifytime\":{\"old\":\"1\",\"new\":\"2\"}}");

        // Both scenes are handled before the first wait, so the two asynchronous tasks may run
        // together.
        PresetDataChangedService.doPresetDataChanged(changedScene);
        PresetDataChangedService.doPresetDataChanged(unchangedScene);
        ThreadPools.awaitIdle();
        // The second call for the changed scene comes after the pool is idle, so the first mark
        // already exists and a duplicate would show as a second row.
        PresetDataChangedService.doPresetDataChanged(changedScene);
        ThreadPools.awaitIdle();

        DynamicObject[] changedMarks = marks(changedObjId);
        assertEquals(1, changedMarks.length);
        // The mark stores the object's number in bdnumber and ischange as "1".
        assertEquals("preset_test_changed", changedMarks[0].getString("bdnumber"));
        assertEquals("1", changedMarks[0].getString("ischange"));
        assertEquals(0, marks(unchangedObjId).length);
    }

    private static long saveSearchObject(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrss_searchobject");
        DynamicObject searchObj = helper.generateEmptyDynamicObject();
        searchObj.set("number", number);
        searchObj.set("name", number);
        // Both objects are flagged as system preset, like their scenes.
        searchObj.set("issyspreset", Boolean.TRUE);
        return (Long) helper.saveOne(searchObj);
    }

    /** A preset scene of the search object and the host's change log of its save. */
    private DynamicObject saveScene(long searchObjId, String modifyContent) {
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        scene.set("number", "scene_of_" + searchObjId);
        scene.set("issyspreset", Boolean.TRUE);
        scene.set("searchobj", searchObjId);
        // saveOne returns the new id. The log entry refers to it as a string in modifybillid,
        // under bizobj hrss_searchscene.
        Object sceneId = sceneHelper.saveOne(scene);
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hbss_logview");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("bizobj", "hrss_searchscene");
        log.set("modifybillid", String.valueOf(sceneId));
        log.set("modifycontent", modifyContent);
        logHelper.saveOne(log);
        // Reloads the scene so the service gets the stored object with its id.
        return sceneHelper.loadSingle(sceneId);
    }

    private static DynamicObject[] marks(long searchObjId) {
        // Marks are matched by base-data type and the search object's id.
        return new HRBaseServiceHelper("hrcs_presetchange").query("id", new QFilter[] {
                new QFilter("basedata", "=", "hrss_searchobject"), new QFilter("bdid", "=", searchObjId)});
    }
}
