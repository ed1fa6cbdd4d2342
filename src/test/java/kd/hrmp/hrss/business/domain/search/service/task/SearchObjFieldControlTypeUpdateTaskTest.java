package kd.hrmp.hrss.business.domain.search.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.MaintenanceJobs;

import org.junit.jupiter.api.Test;

/**
 * The one-off migration, run by the scheduler, recomputes a TEXT query field over a combo property and
 * deletes its own schedule.
 */
class SearchObjFieldControlTypeUpdateTaskTest {

    @Test
    void textFieldOverComboBecomesComboAndScheduleIsDeleted() {
        DemoEnv.start();
        // Demo query field "status" of the preset department search object: a combo property stored as TEXT.
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
        DynamicObject field = fieldHelper.loadSingle(12204L);
        // Forcing TEXT gives the migration something to change whatever the demo data holds.
        field.set("controltype", FieldControlType.TEXT.getValue());
        fieldHelper.saveOne(field);
        MaintenanceJobs.installControlTypeSchedule();

        // Runs the task through the scheduler, so it can delete its own schedule.
        ScheduleServiceHelper.runJob(MaintenanceJobs.CONTROL_TYPE_SCHEDULE);

        assertEquals(FieldControlType.COMBO.getValue(), fieldHelper.loadSingle(12204L).getString("controltype"));
        // A plain text field stays TEXT.
        assertEquals(FieldControlType.TEXT.getValue(), fieldHelper.loadSingle(12203L).getString("controltype"));
        // After the run the schedule record no longer exists.
        assertFalse(new HRBaseServiceHelper("sch_schedule")
                .isExists(new QFilter[] {new QFilter("number", "=", MaintenanceJobs.CONTROL_TYPE_SCHEDULE)}));
    }
}
