package kd.hrmp.hrss.example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host's part for the plug-in, and no more: starts the search node and the database, loads the demo data, runs
 * one job by name with its arguments and prints what the project's code returns.
 * <p>
 * Usage: {@code mvn -q compile exec:java -Dexec.args="<job> <arguments>"}; without a known job it prints the jobs.
 */
public class HrssExample {

    /**
     * A job: runs the project's code with the arguments that follow the job name and prints the result.
     */
    @FunctionalInterface
    interface Job {

        void run(String[] args);
    }

    /**
     * LinkedHashMap keeps the jobs in registration order for the listing.
     */
    private static final Map<String, Job> JOBS = new LinkedHashMap<>(16);

    private static final Map<String, String> USAGES = new LinkedHashMap<>(16);

    static {
        // Job names must be unique. Registering a name again replaces its job and usage but keeps
        // the first position.
        register("sync", "<search object number>", SyncJobs::sync);
        register("change", "<entity> <id> <field>=<value>", SyncJobs::change);
        register("unschedule", "[record id]", SyncJobs::unschedule);
        register("scene", "<page number> [app number]", SceneJobs::scene);
        register("context", "[search object number]", SceneJobs::context);
        register("search", "<page number> <words...> [--target entity|fields] [--range <numbers>] [--logic and|or] [--filter \"<QFilter expression>\"] [--log]", SearchJobs::search);
        register("search-after", "<page number> <words...> [--target entity|fields] [--range <numbers>] [--logic and|or] [--filter \"<QFilter expression>\"] [--size n]", SearchJobs::searchAfter);
        register("ai", "<page number> <sentence>", AiJobs::ai);
        register("words", "<text>", AiJobs::words);
        register("clean-indexes", "", MaintenanceJobs::cleanIndexes);
        register("control-types", "", MaintenanceJobs::controlTypes);
        register("preset", "<entity> <id>", MaintenanceJobs::preset);
        register("custom-filter", "<filter id> <field alias>", MaintenanceJobs::customFilter);
        register("operators", "", MaintenanceJobs::operators);
        register("designer", "<scene number> add|delete <node id> ... | guards <search object number> | publish <scene number>", PageJobs::designer);
        register("test-page", "<scene number> <words...>", PageJobs::testPage);
        register("query-entity", "<entity id>", PageJobs::queryEntity);
        register("top-keys", "<page number>", LogJobs::topKeys);
        register("my-keys", "<page number>", LogJobs::myKeys);
        register("forget-key", "<page number> <keyword>", LogJobs::forgetKey);
        register("weights", "<page number>", LogJobs::weights);
        register("label-sync", "", LabelJobs::labelSync);
        register("label-push", "[<business id> <label id> <label value id>]", LabelJobs::labelPush);
        register("suggest", "<search object number> <text>", LabelJobs::suggest);
        register("labels", "<label object id> <label id>", LabelJobs::labels);
    }

    private static void register(String name, String arguments, Job job) {
        JOBS.put(name, job);
        USAGES.put(name, arguments);
    }

    public static void main(String[] args) {
        // The first argument names the job; an empty or unknown name prints the job list.
        Job job = args.length == 0 ? null : JOBS.get(args[0]);
        if (job == null) {
            printJobs(args.length == 0 ? null : args[0]);
            return;
        }
        // The project logs its progress at info level; the example prints only warnings and errors besides results.
        Logger.getLogger("").setLevel(Level.WARNING);
        int status = 0;
        try {
            // The node, the database and the data are started only for a known job, so printing
            // the job list starts nothing.
            Map<String, Integer> rows = DemoEnv.start();
            System.out.println("demo data loaded: " + rows);
            System.out.println("search node: " + System.getProperty("elasticsearch.server.hr"));
            System.out.println();
            // The job gets the arguments after its name, or an empty array.
            job.run(Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException e) {
            // Any runtime failure of a job makes the exit status 1; otherwise it is 0.
            status = 1;
            System.out.println("job " + args[0] + " failed: " + e);
            // The loop stops at the end of the chain or at a throwable that is its own cause, so
            // it cannot run forever.
            for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                System.out.println("  caused by: " + cause);
            }
        }
        // The search node keeps non-daemon threads; the example is done.
        System.exit(status);
    }

    private static void printJobs(String unknown) {
        if (unknown != null) {
            System.out.println("unknown job: " + unknown);
        }
        System.out.println("jobs (mvn -q compile exec:java -Dexec.args=\"<job> <arguments>\"):");
        USAGES.forEach((name, arguments) -> System.out.println("  " + name + " " + arguments));
    }
}
