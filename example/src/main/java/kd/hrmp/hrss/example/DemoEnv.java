package kd.hrmp.hrss.example;

import java.util.Map;

import kd.bos.db.H2Database;
import kd.bos.fulltext.server.EmbeddedSearchServer;

/**
 * The host's part, once per JVM: starts the local Elasticsearch node (and points the setting elasticsearch.server.hr
 * at it), starts the H2 database with the tables of every entity schema, and loads the demo data set. The example
 * and the tests call start(); later calls do nothing.
 */
public class DemoEnv {

    /** The demo search object (employees with their departments). */
    public static final long SEARCH_OBJ_ID = 3001L;

    public static final String SEARCH_OBJ_NUMBER = "demo_emp_so";

    /** The demo search scene over the search object. */
    public static final long SCENE_ID = 4001L;

    /** The number of the demo search page (hrss_searchconfig) the scene is bound to. */
    public static final String PAGE_NUMBER = "demo_empsearch";

    private static Map<String, Integer> loadedRows;

    private DemoEnv() {
    }

    /**
     * Starts everything the first time; returns the rows loaded per demo entity.
     */
    public static synchronized Map<String, Integer> start() {
        // loadedRows stays null until every step has finished. If a step throws, the next call
        // runs all steps again. The method is synchronized, so concurrent callers start everything
        // only once.
        if (loadedRows == null) {
            EmbeddedSearchServer.start();
            // A callback that does nothing is enough to bring up the database with its tables.
            H2Database.run(connection -> null);
            // The data is loaded last, because saving it needs the database.
            loadedRows = DemoData.load();
        }
        return loadedRows;
    }
}
