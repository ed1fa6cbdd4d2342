package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * Issue 5: a sync scheme and a manual sync record saved through the project's helper are read back through it
 * (the in-memory H2 database behind the ORM stand-in).
 */
class ESSynSchemeConfigHelpTest {

    @Test
    void savedSchemeAndRecordAreReadBack() {
        HRBaseServiceHelper searchObjectHelper = new HRBaseServiceHelper("hrss_searchobject");
        DynamicObject searchObject = searchObjectHelper.generateEmptyDynamicObject();
        searchObject.set("number", "essynscheme_test");
        long searchObjId = (Long) searchObjectHelper.saveOne(searchObject);
        ESSynSchemeConfigHelp help = ESSynSchemeConfigHelp.getInstance();

        help.generESSynScheme(searchObjId);
        Object schemeId = new HRBaseServiceHelper("hrss_essyncscheme")
                .queryOne("id", new QFilter[]{new QFilter("searchobj", "=", searchObjId)}).getPkValue();
        DynamicObject scheme = help.loadSynSchemeById(schemeId);
        assertEquals("1", scheme.getString("essynstatus"));
        assertEquals("essynscheme_test", scheme.getDynamicObject("searchobj").getString("number"));

        Object recordId = help.saveHandsSynRecord(schemeId).getPkValue();
        DynamicObject[] running = help.existRunningSynRecord(schemeId);
        assertEquals(1, running.length);
        assertEquals(recordId, running[0].getPkValue());
        assertEquals("2", help.querySyncStatus(recordId));

        help.updateSynRecordStatus(recordId, "4");
        assertEquals("4", help.querySyncStatus(recordId));
        assertEquals(0, help.existRunningSynRecord(schemeId).length);
    }
}
