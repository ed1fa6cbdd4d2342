package kd.hrmp.hrss.business.domain.search.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * Issue 13: the one-off migration, run by the scheduler, recomputes a TEXT query field over a combo property and
 * deletes its own schedule.
 */
class SearchObjFieldControlTypeUpdateTaskTest {

    private static final String SCHEDULE_NUMBER = "hrss_queryfield_SKDP_S";

    @Test
    void textFieldOverComboBecomesComboAndScheduleIsDeleted() {
        DemoEnv.start();
        // Demo query field "status" of the preset department search object: a combo property stored as TEXT.
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
        DynamicObject field = fieldHelper.loadSingle(12204L);
        field.set("controltype", FieldControlType.TEXT.getValue());
        fieldHelper.saveOne(field);
        JobInfo job = new JobInfo();
        job.setNumber(SCHEDULE_NUMBER);
        job.setTaskClassname(SearchObjFieldControlTypeUpdateTask.class.getName());
        job.setRunByUserId(1L);
        job.setEnable(true);
        ScheduleServiceHelper.createJob(job);
        PlanInfo plan = new PlanInfo();
        plan.setJobId(job.getId());
        plan.setNumber(SCHEDULE_NUMBER);
        plan.setStartTime(Calendar.getInstance());
        ScheduleServiceHelper.createPlan(plan);

        ScheduleServiceHelper.runJob(SCHEDULE_NUMBER);

        assertEquals(FieldControlType.COMBO.getValue(), fieldHelper.loadSingle(12204L).getString("controltype"));
        // A plain text field stays TEXT.
        assertEquals(FieldControlType.TEXT.getValue(), fieldHelper.loadSingle(12203L).getString("controltype"));
        assertFalse(new HRBaseServiceHelper("sch_schedule")
                .isExists(new QFilter[] {new QFilter("number", "=", SCHEDULE_NUMBER)}));
    }
}
