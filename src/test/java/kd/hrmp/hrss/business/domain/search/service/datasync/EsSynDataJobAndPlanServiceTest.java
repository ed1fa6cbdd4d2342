/*
 * Plans a sync one day ahead with fixedTimeRelease, so it is registered but not yet due. The test
 * then counts the rows carrying the plan's number in the scheduler tables T_SCH_SCHEDULE and
 * T_SCH_JOB. One test deletes by that number, the other by search object number and record id.
 * Both expect each count to fall to zero.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDService;
import kd.hrmp.hrss.example.DemoEnv;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

/**
 * A sync planned with fixedTimeRelease is found by its number in T_SCH_SCHEDULE and deleted with its job;
 * also when deleted by search object number and record id.
 */
class EsSynDataJobAndPlanServiceTest {

    @Test
    void deleteJobAndPlanRemovesThePlannedSync() {
        long recordId = planSync();
        // The plan number comes from the record id: record 123 gives hrss_es_123.
        String number = "hrss_es_" + recordId;
        assertEquals(1, count("T_SCH_SCHEDULE", number));
        assertEquals(1, count("T_SCH_JOB", number));

        EsSynDataJobAndPlanService.deleteJobAndPlan(number);

        assertEquals(0, count("T_SCH_SCHEDULE", number));
        assertEquals(0, count("T_SCH_JOB", number));
    }

    @Test
    void deleteByQueryEntityNameRemovesThePlannedSync() {
        long recordId = planSync();
        String number = "hrss_es_" + recordId;

        EsSynDataJobAndPlanService.deleteJobAndPlanByQueryEntityName(DemoEnv.SEARCH_OBJ_NUMBER, String.valueOf(recordId));

        assertEquals(0, count("T_SCH_SCHEDULE", number));
        assertEquals(0, count("T_SCH_JOB", number));
    }

    private static long planSync() {
        DemoEnv.start();
        // A fresh id on each call keeps the plan numbers of the two tests apart.
        long recordId = IDService.get().genLongId();
        Map<String, Object> jobParam = new HashMap<>(4);
        jobParam.put("name", DemoEnv.SEARCH_OBJ_NUMBER);
        jobParam.put("recordId", recordId);
        jobParam.put("searchobj", DemoEnv.SEARCH_OBJ_ID);
        jobParam.put("searchJobNum", DemoEnv.SEARCH_OBJ_NUMBER);
        EsSynDataJobAndPlanService.fixedTimeRelease(jobParam, DateUtils.addDays(new Date(), 1));
        return recordId;
    }

    private static int count(String table, String number) {
        // The number is bound as a query parameter, while the table name comes only from literals
        // in this class. An empty result counts as 0.
        return DB.query(DBRoute.basedata, "select count(*) from " + table + " where fnumber = ?", new Object[] {number},
                (ResultSet rs) -> rs.next() ? rs.getInt(1) : 0);
    }
}
