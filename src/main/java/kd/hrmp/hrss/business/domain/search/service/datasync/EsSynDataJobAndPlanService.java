/*
 * Schedules a one-off search data sync and removes it later. fixedTimeRelease registers a business
 * job that runs EsSynTask with the caller's parameter map. It then registers a plan tied to that
 * job by a generated id, and both are numbered from the record id. deleteJobAndPlan finds the plan
 * row by that number in the schedule table, deletes its job, then disables the schedule and
 * deletes the plan. Creation and deletion match only because both build the number as the shared
 * prefix plus the record id.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.lang.Lang;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class EsSynDataJobAndPlanService {

    /**
     * Job and plan share one prefix, so record 42 gives "hrss_es_42" for both, and deletion looks
     * up only the plan number.
     */
    private static final String jobNumberPrefix = "hrss_es_";

    private static final String planNumberPrefix = "hrss_es_";

    private static final DBRoute Sch_Route = DBRoute.basedata;

    /**
     * The scheduler loads this class by name, so the job runs EsSynTask.execute with the params
     * set below.
     */
    protected static String getTaskClassName() {
        return EsSynTask.class.getName();
    }

    protected static String getNamePreFix() {
        return ResManager.loadKDString("ES同步方案", "EsSynDataJobAndPlanService_0", "hrmp-hrss-business");
    }

    /**
     * jobParam must hold name and recordId. It is passed whole as the job params, so it must also
     * carry what EsSynTask reads: recordId and searchobj as Long, and searchJobNum as String.
     */
    public static void fixedTimeRelease(Map<String, Object> jobParam, Date fixedTime) {

        String name = (String)jobParam.get("name");

        // 使用任务的id拼接作业编码
        String jobNumber = jobNumberPrefix + jobParam.get("recordId");
        // 使用任务的id拼接计划编码
        String planNumber = planNumberPrefix + jobParam.get("recordId");

        // 创建作业信息
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());

        // 生成作业id
        String jobId = UUID.randomUUID().toString();
        jobInfo.setAppId("hrss");
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(getTaskClassName());

        // 设置操作JobInfo的用户
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        // 设置作业名称
        jobInfo.setName(getNamePreFix() + "job_" + name);
        // 设置作业id
        jobInfo.setId(jobId);
        // 设置作业编码
        jobInfo.setNumber(jobNumber);
        jobInfo.setEnable(true);
        // 设置参数
        jobInfo.setParams(jobParam);
        // 创建作业
        ScheduleServiceHelper.createJob(jobInfo);

        // 创建定时任务计划信息
        PlanInfo planInfo = new PlanInfo();
        // 设置作业id
        planInfo.setJobId(jobId);
        // 设置计划编码
        planInfo.setNumber(planNumber);
        // 设置计划名称
        planInfo.setName(getNamePreFix() + "plan_" + name);
        Calendar startTimeCalendar = Calendar.getInstance();
        startTimeCalendar.setTime(fixedTime);

        // 设置定时任务结束时间
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(fixedTime);
        endTime.add(Calendar.DATE, 1);

        planInfo.setStartTime(startTimeCalendar);
        planInfo.setEndTime(endTime);

        ScheduleServiceHelper.createPlan(planInfo);
    }

    public static void deleteJobAndPlanByQueryEntityName(String queryNumber, String recordId) {
        // 拼接计划编码: fixedTimeRelease builds it from the record id alone, so the query number is not part of it
        String planNumber = planNumberPrefix + recordId;
        deleteJobAndPlan(planNumber);
    }

    public static void deleteJobAndPlan(String planNumber) {

        // 先查询出planNumber对应的作业id和调度id
        Map<String, List<String >> map = getJobAndPlanIds(planNumber);
        if(map == null ){
            return;
        }
        List<String> listJobId = map.get("jobId");
        List<String> listScheduleId = map.get("scheduleId");

        new ScheduleServiceHelper();

        // 先删除作业Job
        if (!CollectionUtils.isEmpty(listJobId)) {
            for (String jobId : listJobId) {
                ScheduleServiceHelper.deleteJob(jobId);
            }
        }

        // 再禁用调度Schedule，再删除计划Plan
        if (!CollectionUtils.isEmpty(listScheduleId)) {
            for (String scheduleId : listScheduleId) {
                // 先禁用调度Schedule
                ScheduleService.getInstance().getObjectFactory().getScheduleDao().disableSchedule(scheduleId);
                // 再删除计划Plan
                ScheduleServiceHelper.deletePlan(scheduleId);
            }
        }
    }

    /**
     * Both lists are put in the map before the query, and the handler fills them in place. Only
     * the first matching row is read, so each list holds at most one id.
     */
    private static Map<String, List<String >> getJobAndPlanIds(String planNumber) {
        String sql = "SELECT FID,FJOBID FROM T_SCH_SCHEDULE WHERE fnumber = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fnumber", java.sql.Types.VARCHAR, planNumber);
        Map<String, List<String >> map = new HashMap<>();
        List<String> listJobId = new ArrayList<>();
        List<String> listScheduleId = new ArrayList<>();
        map.put("jobId",listJobId);
        map.put("scheduleId",listScheduleId);

        DB.query(Sch_Route, sql, params, new ResultSetHandler<Map<String, List<String >>>() {

            @Override
            public Map<String, List<String >> handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    listScheduleId.add(rs.getString("FID"));
                    listJobId.add(rs.getString("FJOBID"));
                }
                return map;
            }
        });
        return map;
    }
}
