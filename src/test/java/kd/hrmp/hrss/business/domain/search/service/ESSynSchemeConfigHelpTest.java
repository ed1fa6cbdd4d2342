/*
 * Takes one manual sync record through its life against stored data. A search object is saved, and
 * a sync scheme is generated for it. A hand sync record is then saved under that scheme, and its
 * running state is read before and after its status changes. The scheme is found by querying
 * hrss_essyncscheme on the search object id, so generESSynScheme must run before that lookup.
 */
package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * A manual sync record counts as running (status "2") until its status changes; the planned sync itself is
 * tested in SearchObjDataSyncServiceTest.
 */
class ESSynSchemeConfigHelpTest {

    @Test
    void handRecordRunsUntilItsStatusChanges() {
        HRBaseServiceHelper searchObjectHelper = new HRBaseServiceHelper("hrss_searchobject");
        DynamicObject searchObject = searchObjectHelper.generateEmptyDynamicObject();
        searchObject.set("number", "essynscheme_test");
        long searchObjId = (Long) searchObjectHelper.saveOne(searchObject);
        ESSynSchemeConfigHelp help = ESSynSchemeConfigHelp.getInstance();

        help.generESSynScheme(searchObjId);
        Object schemeId = new HRBaseServiceHelper("hrss_essyncscheme")
                .queryOne("id", new QFilter[]{new QFilter("searchobj", "=", searchObjId)}).getPkValue();
        Object recordId = help.saveHandsSynRecord(schemeId).getPkValue();
        // A freshly saved hand record is the only running record of its scheme, and
        // querySyncStatus reads it as "2".
        DynamicObject[] running = help.existRunningSynRecord(schemeId);
        assertEquals(1, running.length);
        assertEquals(recordId, running[0].getPkValue());
        assertEquals("2", help.querySyncStatus(recordId));

        // After the change to "4", the record no longer counts as running. The lookup by scheme
        // then returns an empty array, not null.
        help.updateSynRecordStatus(recordId, "4");
        assertEquals("4", help.querySyncStatus(recordId));
        assertEquals(0, help.existRunningSynRecord(schemeId).length);
    }
}
