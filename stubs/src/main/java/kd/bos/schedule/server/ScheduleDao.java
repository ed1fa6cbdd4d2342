// Stand-in for the host platform scheduler's storage: jobs in T_SCH_JOB and plans (schedules) in T_SCH_SCHEDULE,
// on the basedata route. Job params are stored as JSON that keeps the Java number types (Long stays Long).
package kd.bos.schedule.server;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;

public class ScheduleDao {

    private static final String JOB_COLUMNS =
            "FID,FNUMBER,FNAME,FAPPID,FJOBTYPE,FTASKCLASSNAME,FPARAMS,FRUNBYUSERID,FRUNBYLANG,FENABLE";

    public void insertJob(JobInfo job) {
        String params = job.getParams() == null ? null
                : JSON.toJSONString(job.getParams(), SerializerFeature.WriteClassName);
        DB.update(DBRoute.basedata, "insert into T_SCH_JOB(" + JOB_COLUMNS + ") values(?,?,?,?,?,?,?,?,?,?)",
                new Object[] {job.getId(), job.getNumber(), job.getName(), job.getAppId(),
                        job.getJobType() == null ? null : job.getJobType().name(), job.getTaskClassname(), params,
                        job.getRunByUserId(), job.getRunByLang() == null ? null : job.getRunByLang().name(),
                        job.isEnable() ? "1" : "0"});
    }

    public void deleteJob(String jobId) {
        DB.update(DBRoute.basedata, "delete from T_SCH_JOB where FID = ?", new Object[] {jobId});
    }

    public JobInfo getJobById(String jobId) {
        return queryJob("select " + JOB_COLUMNS + " from T_SCH_JOB where FID = ?", jobId);
    }

    public JobInfo getJobByNumber(String jobNumber) {
        return queryJob("select " + JOB_COLUMNS + " from T_SCH_JOB where FNUMBER = ?", jobNumber);
    }

    public void insertPlan(PlanInfo plan) {
        DB.update(DBRoute.basedata,
                "insert into T_SCH_SCHEDULE(FID,FNUMBER,FNAME,FJOBID,FSTARTTIME,FENDTIME,FENABLE,FLASTRUNTIME)"
                        + " values(?,?,?,?,?,?,?,?)",
                new Object[] {plan.getId(), plan.getNumber(), plan.getName(), plan.getJobId(),
                        toTimestamp(plan.getStartTime()), toTimestamp(plan.getEndTime()), "1", null});
    }

    public void deletePlan(String scheduleId) {
        DB.update(DBRoute.basedata, "delete from T_SCH_SCHEDULE where FID = ?", new Object[] {scheduleId});
    }

    public void disableSchedule(String scheduleId) {
        DB.update(DBRoute.basedata, "update T_SCH_SCHEDULE set FENABLE = '0' where FID = ?",
                new Object[] {scheduleId});
    }

    /**
     * Enabled plans that have not run yet and whose window [start, end] holds the given time, oldest start first;
     * each item is {plan id, job id}.
     */
    public List<String[]> queryDuePlans(Timestamp now) {
        String sql = "select FID, FJOBID from T_SCH_SCHEDULE where FENABLE = '1' and FLASTRUNTIME is null"
                + " and (FSTARTTIME is null or FSTARTTIME <= ?) and (FENDTIME is null or FENDTIME >= ?)"
                + " order by FSTARTTIME";
        return DB.query(DBRoute.basedata, sql, new Object[] {now, now}, (ResultSet rs) -> {
            List<String[]> plans = new ArrayList<>();
            while (rs.next()) {
                plans.add(new String[] {rs.getString("FID"), rs.getString("FJOBID")});
            }
            return plans;
        });
    }

    public void markPlanRun(String scheduleId, Timestamp runTime) {
        DB.update(DBRoute.basedata, "update T_SCH_SCHEDULE set FLASTRUNTIME = ? where FID = ?",
                new Object[] {runTime, scheduleId});
    }

    @SuppressWarnings("unchecked")
    private static JobInfo queryJob(String sql, String key) {
        return DB.query(DBRoute.basedata, sql, new Object[] {key}, (ResultSet rs) -> {
            if (!rs.next()) {
                return null;
            }
            JobInfo job = new JobInfo();
            job.setId(rs.getString("FID"));
            job.setNumber(rs.getString("FNUMBER"));
            job.setName(rs.getString("FNAME"));
            job.setAppId(rs.getString("FAPPID"));
            String jobType = rs.getString("FJOBTYPE");
            job.setJobType(jobType == null ? null : JobType.valueOf(jobType));
            job.setTaskClassname(rs.getString("FTASKCLASSNAME"));
            String params = rs.getString("FPARAMS");
            job.setParams(params == null ? null : (Map<String, Object>) JSON.parse(params));
            job.setRunByUserId(rs.getLong("FRUNBYUSERID"));
            String lang = rs.getString("FRUNBYLANG");
            job.setRunByLang(lang == null ? null : Lang.valueOf(lang));
            job.setEnable("1".equals(rs.getString("FENABLE")));
            return job;
        });
    }

    private static Timestamp toTimestamp(Calendar calendar) {
        return calendar == null ? null : new Timestamp(calendar.getTimeInMillis());
    }
}
