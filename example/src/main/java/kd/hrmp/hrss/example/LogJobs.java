/*
 * Command-line jobs that print what the search-log, keyword-history and weight-configuration
 * services return for the scene bound to a search page. Each public job resolves args[0] through
 * sceneOfPage, which prints the usage or a missing-scene message and returns null so the job
 * stops. The scene's id then feeds the service calls. printUserKeywords is shared by my-keys,
 * forget-key and printLogged and always acts for the current user of RequestContext. printLogged
 * first waits on ThreadPools.awaitIdle so the asynchronous log write has finished before it reads
 * the log table.
 */
package kd.hrmp.hrss.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;
import kd.hrmp.hrss.business.domain.search.service.searchlog.UserSearchLogService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Jobs of the search log, the user's keyword history and the search-weight lookups. Every job takes the number of
 * a search page and works on the scene bound to it; the keyword jobs act for the current user.
 */
public class LogJobs {

    /**
     * Limit passed to both the all-user top-keyword query and the per-user keyword query.
     */
    private static final int TOP_N = 10;

    private LogJobs() {
    }

    /**
     * top-keys &lt;page number&gt;: UserSearchLogService.queryTopSearchKey, the most searched keywords of all users
     * on the page's scene, with their counts.
     */
    public static void topKeys(String[] args) {
        DynamicObject scene = sceneOfPage(args, "top-keys <page number>");
        if (scene == null) {
            return;
        }
        // args[0] is safe to read here, because sceneOfPage returns non-null only when args has at
        // least one element; the two null arguments are passed unset.
        List<SearchKeywordCountBo> counts = UserSearchLogService.queryTopSearchKey(scene.getLong("id"), args[0], null,
                null, TOP_N);
        System.out.println("queryTopSearchKey(scene " + scene.getLong("id") + ", \"" + args[0] + "\", top " + TOP_N
                + ") returned " + counts.size() + ":");
        for (SearchKeywordCountBo count : counts) {
            // Each line prints the search count first, then the keyword.
            System.out.println("  " + count.getsCount() + "  " + count.getKeyword());
        }
    }

    /**
     * my-keys &lt;page number&gt;: UserSearchLogService.queryUserTopKeywords, the current user's latest keywords on
     * the page's scene, newest first.
     */
    public static void myKeys(String[] args) {
        DynamicObject scene = sceneOfPage(args, "my-keys <page number>");
        if (scene != null) {
            printUserKeywords(scene.getLong("id"), args[0]);
        }
    }

    /**
     * forget-key &lt;page number&gt; &lt;keyword&gt;: UserSearchLogService.removeUserKeywords for the current user,
     * then the keywords that remain.
     */
    public static void forgetKey(String[] args) {
        // forget-key needs a second argument, the keyword, which sceneOfPage does not check for.
        if (args.length < 2) {
            System.out.println("usage: forget-key <page number> <keyword>   (demo page: " + DemoEnv.PAGE_NUMBER + ")");
            return;
        }
        DynamicObject scene = sceneOfPage(args, "forget-key <page number> <keyword>");
        if (scene == null) {
            return;
        }
        long sceneId = scene.getLong("id");
        // The keywords are printed before and after the removal so its effect shows as the
        // difference between the two lists.
        printUserKeywords(sceneId, args[0]);
        // Same current user that printUserKeywords queries, so the removal and both listings refer
        // to one user.
        long userId = RequestContext.get().getCurrUserId();
        UserSearchLogService.removeUserKeywords(sceneId, args[0], userId, args[1]);
        System.out.println("removeUserKeywords(scene " + sceneId + ", \"" + args[0] + "\", user " + userId + ", \""
                + args[1] + "\") done");
        printUserKeywords(sceneId, args[0]);
    }

    /**
     * weights &lt;page number&gt;: the enabled weight configuration of the page's scene (SearchWeightConfHelper:
     * getWeightBySceneId, getDefWeightConfig, getAiFieldConfigures for the enabled word categories), then the
     * scene's grades and whether a weight configuration uses each (SearchQueryHelper.isWeightQuoted,
     * SearchWeightConfHelper.queryWeightByGrade).
     */
    public static void weights(String[] args) {
        DynamicObject scene = sceneOfPage(args, "weights <page number>");
        if (scene == null) {
            return;
        }
        long sceneId = scene.getLong("id");
        SearchWeightConfHelper weightHelper = SearchWeightConfHelper.getInstance();
        DynamicObject[] configs = weightHelper.getWeightBySceneId(sceneId);
        System.out.println("getWeightBySceneId(" + sceneId + ") returned " + configs.length + " configuration(s):");
        for (DynamicObject config : configs) {
            System.out.println("  " + config.getPkValue() + " " + config.getString("number") + " \""
                    + config.getString("name") + "\"");
            // Each entry is one word-category block; an entry without aiwordcategory is printed as
            // the default block.
            for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
                DynamicObject category = entry.getDynamicObject("aiwordcategory");
                System.out.println("    " + (category == null ? "default (no word category)"
                        : "word category " + category.getString("number") + " \"" + category.getString("name") + "\"")
                        + ":");
                for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
                    // Dotted names read through the referenced grade and search-object entity;
                    // stripTrailingZeros plus toPlainString prints 1.50 as 1.5 and 10.00 as 10,
                    // where stripTrailingZeros alone would give 1E+1.
                    System.out.println("      grade \"" + row.getString("grade.name") + "\" ("
                            + row.getBigDecimal("grade.weightvalue").stripTrailingZeros().toPlainString() + "): "
                            + row.getString("searchobjentityid.entityalias") + " " + row.getString("fieldid"));
                }
            }
        }
        // The default boost groups and the word-category configurations are looked up only when
        // getWeightBySceneId returned at least one configuration.
        if (configs.length > 0) {
            System.out.println("getDefWeightConfig(" + sceneId + "):");
            printBoostGroups(weightHelper.getDefWeightConfig(sceneId), "  ");
            List<String> categories = new ArrayList<>();
            // The category numbers come from getAiWordcategory and are passed with the scene id to
            // getAiFieldConfigures, which returns one word configuration per category it matches.
            for (DynamicObject category : weightHelper.getAiWordcategory()) {
                categories.add(category.getString("number"));
            }
            List<SmartSearchWordConfig> wordConfigs = weightHelper.getAiFieldConfigures(categories, sceneId);
            System.out.println("getAiFieldConfigures(" + categories + ", " + sceneId + ") returned "
                    + wordConfigs.size() + ":");
            for (SmartSearchWordConfig wordConfig : wordConfigs) {
                System.out.println("  " + wordConfig.getAiField() + ":");
                printBoostGroups(wordConfig.getBoostGroupList(), "    ");
            }
        }

        // Grades are read straight from hrss_searchwtgrade, limited to the scene through usescene
        // and ordered by id.
        DynamicObject[] grades = new HRBaseServiceHelper("hrss_searchwtgrade").query("id,number,name,weightvalue",
                new QFilter[]{new QFilter("usescene", "=", sceneId)}, "id");
        System.out.println("grades of the scene (" + grades.length + "):");
        SearchQueryHelper queryHelper = SearchQueryHelper.getInstance();
        for (DynamicObject grade : grades) {
            long gradeId = grade.getLong("id");
            // Each grade is checked alone with a one-element list, so the answer and its reason
            // text belong to that grade; the reason is printed only when it is non-null.
            Pair<Boolean, String> quoted = queryHelper.isWeightQuoted(Collections.singletonList(gradeId));
            StringBuilder usedBy = new StringBuilder();
            // Numbers of the configurations that use this grade, joined by commas; this stays
            // empty when none do, and the "used by" part is left out.
            for (DynamicObject config : weightHelper.queryWeightByGrade(Collections.singletonList(gradeId))) {
                usedBy.append(usedBy.length() == 0 ? "" : ", ").append(config.getString("number"));
            }
            System.out.println("  " + gradeId + " " + grade.getString("number") + " \"" + grade.getString("name")
                    + "\" (" + grade.getBigDecimal("weightvalue").stripTrailingZeros().toPlainString() + "): "
                    + "isWeightQuoted = " + quoted.getLeft()
                    + (quoted.getRight() == null ? "" : " " + quoted.getRight())
                    + (usedBy.length() == 0 ? "" : ", used by " + usedBy));
        }
        // firstGradeId may be null, and queryOneWeightGrade is called only for a non-null id.
        Long firstGradeId = queryHelper.getWeightGradeIdOfScene(sceneId);
        System.out.println("getWeightGradeIdOfScene(" + sceneId + ") returned " + firstGradeId
                + (firstGradeId == null ? ""
                : " (queryOneWeightGrade: \"" + weightHelper.queryOneWeightGrade(firstGradeId).getString("name") + "\")"));
    }

    /**
     * For the search job's --log: waits for the asynchronous log task, then prints the log row it wrote and the
     * user's keywords.
     */
    static void printLogged(SearchParam searchParam) {
        // Without this wait the query below could find no row, or an older row, because the log of
        // the search is written asynchronously.
        ThreadPools.awaitIdle();
        long userId = RequestContext.get().getCurrUserId();
        // Only the newest row of this scene and user is read: sorted by searchtime descending and
        // limited to one row.
        DynamicObject[] logs = new HRBaseServiceHelper("hrss_usersearchlog").query(
                "searchtime,searchkey,viewfilter,gptreturnstr,dsl",
                new QFilter[]{new QFilter("searchscene", "=", searchParam.getSceneId()), new QFilter("user", "=", userId)},
                "searchtime desc", 1);
        if (logs.length == 0) {
            System.out.println("search log: none written");
            return;
        }
        DynamicObject log = logs[0];
        System.out.println("search log (hrss_usersearchlog) of user " + userId + " at " + log.getDate("searchtime")
                + ": keyword \"" + log.getString("searchkey") + "\"");
        // Each CRLF in the filter text becomes a newline plus 11 spaces, the length of the "
        // filters: " prefix, so continued lines line up under the first one.
        System.out.println("  filters: " + (log.getString("viewfilter") == null ? ""
                : log.getString("viewfilter").replace("\r\n", "\n           ")));
        if (StringUtils.isNotEmpty(log.getString("gptreturnstr"))) {
            // The GPT return string is flattened onto one line by replacing each CRLF with a
            // space.
            System.out.println("  GPT filter: " + log.getString("gptreturnstr").replace("\r\n", " "));
        }
        String dsl = log.getString("dsl");
        // Only the DSL's length is printed, since the full query text would flood the output.
        System.out.println("  query DSL: " + (StringUtils.isEmpty(dsl) ? "none" : dsl.length() + " characters"));
        // The page number comes from the search parameter's PermCtlDymNum, which the search code
        // sets to the page number, as the ai job does.
        printUserKeywords(searchParam.getSceneId(), searchParam.getPermCtlDymNum());
    }

    private static void printUserKeywords(long sceneId, String pageNumber) {
        long userId = RequestContext.get().getCurrUserId();
        List<String> keywords = UserSearchLogService.queryUserTopKeywords(sceneId, pageNumber, userId, TOP_N);
        System.out.println("queryUserTopKeywords(scene " + sceneId + ", \"" + pageNumber + "\", user " + userId + ", top "
                + TOP_N + ") returned " + keywords);
    }

    /**
     * Each boost group prints on one line, with its entity and field aliases joined by semicolons.
     */
    private static void printBoostGroups(List<SmartSearchBoostGroup> groups, String indent) {
        for (SmartSearchBoostGroup group : groups) {
            StringBuilder entities = new StringBuilder();
            for (SmartSearchEntity entity : group.getEntityList()) {
                entities.append(entities.length() == 0 ? "" : "; ").append(entity.getEntityAlias()).append(' ')
                        .append(entity.getFieldAliasStr());
            }
            System.out.println(indent + "boost " + group.getBoostValue() + ": " + entities);
        }
    }

    /**
     * Prints the resolved scene's id and number before returning it, so each job's output starts
     * by naming the scene it works on.
     */
    private static DynamicObject sceneOfPage(String[] args, String usage) {
        if (args.length == 0) {
            System.out.println("usage: " + usage + "   (demo page: " + DemoEnv.PAGE_NUMBER + ")");
            return null;
        }
        DynamicObject scene = SearchSceneBusQueryService.loadSceneConfBySearchPage(args[0]);
        if (scene == null) {
            System.out.println("no scene is bound to page " + args[0]);
            return null;
        }
        System.out.println("page " + args[0] + ": scene " + scene.getPkValue() + " " + scene.getString("number"));
        return scene;
    }
}
