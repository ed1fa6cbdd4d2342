// Stand-in for the host platform's scheduler helper (kd.bos.servicehelper.schedule.ScheduleServiceHelper): creates
// and deletes jobs and plans in the scheduler's tables. There is no background thread: runDueJobs() runs the jobs
// whose plans are due now and runJob(number) runs one job at once (for the example and tests).
package kd.bos.servicehelper.schedule;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.ScheduleDao;
import kd.bos.schedule.server.ScheduleService;

public class ScheduleServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ScheduleServiceHelper.class);

    private static ScheduleDao dao() {
        return ScheduleService.getInstance().getObjectFactory().getScheduleDao();
    }

    public static void createJob(JobInfo jobInfo) {
        if (StringUtils.isBlank(jobInfo.getNumber()) || StringUtils.isBlank(jobInfo.getTaskClassname())) {
            throw new KDBizException("job number and task class name are required");
        }
        if (StringUtils.isBlank(jobInfo.getId())) {
            jobInfo.setId(UUID.randomUUID().toString());
        }
        dao().insertJob(jobInfo);
    }

    public static void createPlan(PlanInfo planInfo) {
        if (StringUtils.isBlank(planInfo.getJobId())) {
            throw new KDBizException("plan job id is required");
        }
        if (StringUtils.isBlank(planInfo.getId())) {
            planInfo.setId(UUID.randomUUID().toString());
        }
        dao().insertPlan(planInfo);
    }

    public static void deleteJob(String jobId) {
        dao().deleteJob(jobId);
    }

    public static void deletePlan(String scheduleId) {
        dao().deletePlan(scheduleId);
    }

    /**
     * Runs, one after the other on the calling thread, the job of every enabled plan that is due now and has not
     * run yet; each plan is marked as run before its job starts. A failing job is logged and the next plan goes on.
     * Returns the number of plans whose job was started.
     */
    public static int runDueJobs() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<String[]> duePlans = dao().queryDuePlans(now);
        int started = 0;
        for (String[] plan : duePlans) {
            JobInfo job = dao().getJobById(plan[1]);
            dao().markPlanRun(plan[0], now);
            if (job == null || !job.isEnable()) {
                LOGGER.warn("schedule {}: job {} is missing or disabled", plan[0], plan[1]);
                continue;
            }
            started++;
            try {
                run(job);
            } catch (RuntimeException e) {
                LOGGER.error("schedule " + plan[0] + ": job " + job.getNumber() + " failed", e);
            }
        }
        return started;
    }

    /**
     * Runs the job with this number now, on the calling thread; the task's exceptions reach the caller.
     */
    public static void runJob(String jobNumber) {
        JobInfo job = dao().getJobByNumber(jobNumber);
        if (job == null) {
            throw new KDBizException("no scheduled job with number " + jobNumber);
        }
        run(job);
    }

    private static void run(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        }
        RequestContext caller = RequestContext.get();
        RequestContext jobContext = new RequestContext();
        jobContext.setAccountId(caller.getAccountId());
        jobContext.setTenantId(caller.getTenantId());
        jobContext.setOrgId(caller.getOrgId());
        jobContext.setCurrUserId(job.getRunByUserId());
        if (job.getRunByLang() != null) {
            jobContext.setLang(job.getRunByLang());
        }
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
        LOGGER.info("run job {} ({}) with params {}", job.getNumber(), job.getTaskClassname(), params);
        RequestContext.set(jobContext);
        try {
            task.execute(jobContext, params);
        } finally {
            RequestContext.set(caller);
        }
    }
}
