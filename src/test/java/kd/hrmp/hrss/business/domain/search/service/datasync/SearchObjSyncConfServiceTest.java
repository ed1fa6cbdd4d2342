package kd.hrmp.hrss.business.domain.search.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * Issue 5: the given SQL of upSchemeStatus (t_hrss_essyncscheme.fessynstatus) changes a scheme saved through the ORM.
 */
class SearchObjSyncConfServiceTest {

    @Test
    void upSchemeStatusFinishesSchemeSavedThroughOrm() {
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrss_essyncscheme");
        DynamicObject scheme = schemeHelper.generateEmptyDynamicObject();
        scheme.set("essynstatus", "1");
        Object schemeId = schemeHelper.saveOne(scheme);

        SearchObjSyncConfService.upSchemeStatus(schemeId);

        assertEquals("3", schemeHelper.queryOne(schemeId).getString("essynstatus"));
    }
}
