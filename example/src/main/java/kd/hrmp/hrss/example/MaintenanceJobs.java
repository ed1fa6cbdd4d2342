package kd.hrmp.hrss.example;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.elasticsearch.cluster.metadata.AliasMetaData;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum;
import kd.hrmp.hrss.business.domain.search.service.ai.OperatorService;
import kd.hrmp.hrss.business.domain.search.service.datasync.LabelSgtDataSyncTask;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.business.domain.search.service.filter.CustomFilterRuleService;
import kd.hrmp.hrss.business.domain.search.service.filter.CustomFilterServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.task.OldEsIndexDeleteTask;
import kd.hrmp.hrss.business.domain.search.service.task.SearchObjFieldControlTypeUpdateTask;
import kd.hrmp.hrss.business.preset.PresetDataChangedService;

/**
 * Jobs of the maintenance tasks, the preset-data marker, custom filters and operators.
 */
public class MaintenanceJobs {

    /** The number of the one-off schedule of the control-type migration (the task deletes it). */
    public static final String CONTROL_TYPE_SCHEDULE = "hrss_queryfield_SKDP_S";

    private MaintenanceJobs() {
    }

    /**
     * clean-indexes: three syncs of the demo search object, its indexes, then the stale-index cleanup
     * (OldEsIndexDeleteTask): the index behind the alias and the two newest finished records stay, older ones go.
     */
    public static void cleanIndexes(String[] args) {
        // Three finished syncs give three records, so with the two newest kept the cleanup has at
        // least one older index to delete.
        for (int i = 1; i <= 3; i++) {
            System.out.println("sync " + i + ", record " + SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER));
        }
        // The label-suggestion index of each search object (the host's LabelSgtDataSyncTask).
        new LabelSgtDataSyncTask().execute(RequestContext.get(), new HashMap<>(0));
        printIndexes("indexes before");
        new OldEsIndexDeleteTask().execute(RequestContext.get(), new HashMap<>(0));
        printIndexes("indexes after OldEsIndexDeleteTask");
    }

    private static void printIndexes(String title) {
        Map<String, Set<AliasMetaData>> indexes = new SmartSearchEsEsStorage().getAllIndex();
        System.out.println(title + ":");
        // Sorted by index name so the before and after listings line up; an index without aliases
        // prints only its name.
        new TreeMap<>(indexes).forEach((name, aliases) -> System.out.println("  " + name + (aliases.isEmpty() ? ""
                : " alias " + aliases.stream().map(AliasMetaData::alias).collect(Collectors.joining(",")))));
    }

    /**
     * control-types: installs the one-off control-type migration as the host would (a job running
     * SearchObjFieldControlTypeUpdateTask and a plan numbered hrss_queryfield_SKDP_S), runs the due plans and prints
     * the query fields whose control type changed and whether the plan is still there.
     */
    public static void controlTypes(String[] args) {
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrss_schobjqueryfield");
        // The control types are captured before the schedule is installed; each field is reloaded
        // after the run and compared with this snapshot.
        DynamicObject[] before = fieldHelper.query("id", new QFilter[0]);
        installControlTypeSchedule();
        System.out.println("plans run: " + ScheduleServiceHelper.runDueJobs());
        int changed = 0;
        for (DynamicObject field : before) {
            DynamicObject after = fieldHelper.loadSingle(field.getPkValue());
            if (!field.getString("controltype").equals(after.getString("controltype"))) {
                changed++;
                System.out.println("  " + after.getPkValue() + " " + after.getString("entitynumber") + "."
                        + after.getString("fieldpath") + ": " + field.getString("controltype") + " -> "
                        + after.getString("controltype"));
            }
        }
        System.out.println("query fields changed: " + changed + " of " + before.length);
        // The migration task is to delete its own plan, so a plan still found under this number
        // means it has not done so.
        boolean planLeft = new HRBaseServiceHelper("sch_schedule")
                .isExists(new QFilter[] {new QFilter("number", "=", CONTROL_TYPE_SCHEDULE)});
        System.out.println("schedule " + CONTROL_TYPE_SCHEDULE + (planLeft ? " is still there" : " deleted"));
    }

    /** The job and plan the host installs for the migration; the plan is due at once. */
    public static void installControlTypeSchedule() {
        JobInfo job = new JobInfo();
        // Job and plan share this number; controlTypes looks the plan up by it in sch_schedule.
        job.setNumber(CONTROL_TYPE_SCHEDULE);
        job.setName("搜索对象查询字段控件类型升级");
        job.setAppId("hrss");
        job.setJobType(JobType.BIZ);
        job.setTaskClassname(SearchObjFieldControlTypeUpdateTask.class.getName());
        job.setRunByUserId(1L);
        job.setEnable(true);
        ScheduleServiceHelper.createJob(job);
        PlanInfo plan = new PlanInfo();
        // The plan refers to the job by its id, so it is built only after createJob has run.
        plan.setJobId(job.getId());
        plan.setNumber(CONTROL_TYPE_SCHEDULE);
        plan.setName(job.getName());
        Calendar start = Calendar.getInstance();
        // The start is set a minute in the past so the plan is already due when runDueJobs is
        // called right after installing it.
        start.add(Calendar.MINUTE, -1);
        plan.setStartTime(start);
        ScheduleServiceHelper.createPlan(plan);
    }

    /**
     * preset &lt;entity&gt; &lt;id&gt;: the host's save hook for a search object, scene, weight or weight grade
     * (PresetDataChangedService.doPresetDataChanged), then the preset-change markers.
     */
    public static void preset(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: preset <entity> <id>   (demo: hrss_searchscene 12301 has a logged change, "
                    + "hrss_searchwtgrade 12401 only ignored keys)");
            return;
        }
        // A non-numeric id ends the job here with NumberFormatException.
        DynamicObject record = new HRBaseServiceHelper(args[0]).loadSingle(Long.valueOf(args[1]));
        if (record == null) {
            System.out.println(args[0] + " " + args[1] + " does not exist");
            return;
        }
        System.out.println(args[0] + " " + args[1] + ", issyspreset " + record.get("issyspreset"));
        PresetDataChangedService.doPresetDataChanged(record);
        // The change log is checked on a pool thread after a second.
        ThreadPools.awaitIdle();
        // Every marker is listed, not only those of this record, so markers left by earlier runs
        // show too.
        DynamicObject[] marks = new HRBaseServiceHelper("hrcs_presetchange").query("id", new QFilter[0]);
        System.out.println("preset-change markers (" + marks.length + "):");
        for (DynamicObject mark : marks) {
            System.out.println("  " + mark.getString("basedata") + " " + mark.getLong("bdid") + " "
                    + mark.getString("bdnumber") + " \"" + mark.getString("bdname") + "\" (" + mark.getString("basedataname")
                    + "), ischange " + mark.getString("ischange"));
        }
    }

    /**
     * custom-filter &lt;filter id&gt; &lt;field alias&gt;: the custom filter (CustomFilterServiceHelper) and the
     * QFilter of each of its items on the field (CustomFilterRuleService: a rule, or a class by name).
     */
    public static void customFilter(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: custom-filter <filter id> <field alias>   (demo: 12601 age)");
            return;
        }
        DynamicObject filter = CustomFilterServiceHelper.getCustomFilterDy(Long.valueOf(args[0]));
        if (filter == null) {
            System.out.println("custom filter " + args[0] + " does not exist");
            return;
        }
        System.out.println("custom filter " + filter.getString("number") + " \"" + filter.getString("name") + "\" on "
                + args[1] + ":");
        DynamicObjectCollection items = filter.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : items) {
            String rule = item.getString("filterrule");
            CustomFilterTypeEnum type = CustomFilterTypeEnum.of(item.getString("filtertype"));
            String result;
            try {
                // Items of type PARSE_CLASS name a class that builds the filter; every other type
                // is parsed as a rule.
                QFilter qFilter = type == CustomFilterTypeEnum.PARSE_CLASS
                        ? CustomFilterRuleService.getQFilterByClass(rule, args[1])
                        : CustomFilterRuleService.getQFilterByRule(rule, args[1]);
                result = String.valueOf(qFilter);
            } catch (ReflectiveOperationException | RuntimeException e) {
                result = "failed: " + e;
            }
            System.out.println("  " + item.getString("filternumber") + " \"" + item.getString("filtername") + "\" ("
                    + type + ": " + rule + ") -> " + result);
        }
    }

    /**
     * operators: the compare operators (OperatorService.getOperatorList).
     */
    public static void operators(String[] args) {
        List<Map<String, String>> operators = OperatorService.getOperatorList();
        System.out.println("getOperatorList returned " + operators.size() + " operators:");
        for (Map<String, String> operator : operators) {
            System.out.println("  " + operator.get("value") + "  " + operator.get("name"));
        }
    }
}
