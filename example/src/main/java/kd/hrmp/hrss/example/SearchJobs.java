package kd.hrmp.hrss.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangeBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hrmp.hrss.business.domain.search.service.common.SearchResultUtil;
import kd.hrmp.hrss.business.domain.search.service.query.ESSearchService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;

/**
 * Jobs of the smart search over a synced search object (ESSearchService), as a search page asks it: the scene bound
 * to the page gives the search object, the version, the default key logic and category, and the search ranges.
 */
public class SearchJobs {

    /**
     * The same tags go to the search and to dataSpread in printRows, so the highlights are marked
     * and read with one pair.
     */
    public static final String PRE_TAG = "<em>";

    public static final String POST_TAG = "</em>";

    private static final String USAGE = " <page number> <words...> [--target entity|fields] [--range <numbers>]"
            + " [--logic and|or] [--filter \"<QFilter expression>\"]... [--log]";

    private SearchJobs() {
    }

    /**
     * search &lt;page number&gt; &lt;words...&gt; [options]: ESSearchService.search (first 20 rows), then prints the
     * total hits and the rows flattened by SearchResultUtil.dataSpread with the highlights. With --log the search is
     * recorded (recordSearchLog) and the log row and the user's keywords are printed.
     */
    public static void search(String[] args) {
        SearchParam searchParam = toSearchParam(args, "search");
        if (searchParam == null) {
            return;
        }
        QFilter[] qFilters = filters(args);
        // --log is searched for anywhere in the arguments and takes no value.
        searchParam.setRecordSearchLog(Arrays.asList(args).contains("--log"));
        // The null is the second search argument. The hits are read from offset 0, at most 20
        // rows.
        SmartSearchResp resp = ESSearchService.search(searchParam, null, qFilters, PRE_TAG, POST_TAG, 0, 20);
        System.out.println("total hits: " + resp.getTotalHits().value);
        printRows(resp);
        if (searchParam.isRecordSearchLog()) {
            LogJobs.printLogged(searchParam);
        }
    }

    /**
     * search-after &lt;page number&gt; &lt;words...&gt; [options] [--size n]: pages through the hits with
     * ESSearchService.searchAfter, each page continuing after the sort values the previous one returned.
     */
    public static void searchAfter(String[] args) {
        SearchParam searchParam = toSearchParam(args, "search-after");
        if (searchParam == null) {
            return;
        }
        QFilter[] qFilters = filters(args);
        String size = option(args, "--size");
        // The page size defaults to 2. A non-numeric --size throws NumberFormatException.
        int limit = size == null ? 2 : Integer.parseInt(size);
        Object[] sortValues = null;
        // The first page passes null sort values. Each later page passes the values returned by
        // the page before it.
        for (int page = 1; ; page++) {
            SmartSearchResp resp = ESSearchService.searchAfter(searchParam, null, qFilters, PRE_TAG, POST_TAG, sortValues, limit);
            System.out.println("page " + page + " after " + Arrays.toString(sortValues) + ": total hits "
                    + resp.getTotalHits().value + ", " + resp.getRowDataList().size() + " row(s), sort values "
                    + Arrays.toString(resp.getObjSortValues()));
            printRows(resp);
            sortValues = resp.getObjSortValues();
            // Paging ends on null sort values or an empty page; otherwise the loop never stops.
            if (sortValues == null || resp.getRowDataList().isEmpty()) {
                return;
            }
        }
    }

    /**
     * The search request of the scene bound to the page; null (after printing why) when there is none. A search
     * object without a live index is synced first.
     */
    private static SearchParam toSearchParam(String[] args, String job) {
        // The first argument must be the page number; an option in its place is treated as a
        // missing page.
        if (args.length == 0 || args[0].startsWith("--")) {
            System.out.println("usage: " + job + USAGE + ("search-after".equals(job) ? " [--size n]" : "")
                    + "   (demo page: " + DemoEnv.PAGE_NUMBER + ")");
            return null;
        }
        String pageNumber = args[0];
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConfBySearchPage(pageNumber);
        if (sceneDyo == null) {
            System.out.println("no scene is bound to page " + pageNumber);
            return null;
        }
        SearchSceneBo sceneBo = SearchSceneBusQueryService.genSearchSceneBo(sceneDyo, pageNumber, null);
        Long searchObjId = sceneBo.getSearchObjId();
        // The search object's number is looked up by id, so a missing index is synced before the
        // search runs.
        SyncJobs.syncIfNoIndex(SearchObjectService.getInstance().queryAllSearchObjNumMap().get(searchObjId));
        SearchParam searchParam = new SearchParam();
        searchParam.setSearchObjId(searchObjId);
        searchParam.setSceneId(sceneBo.getSceneId());
        searchParam.setSceneVersion(sceneBo.getSceneVersion());
        // The page number also serves as the permission control number.
        searchParam.setPermCtlDymNum(pageNumber);
        // The words are joined by single spaces: "john" "smith" becomes "john smith".
        searchParam.setSearchContent(String.join(" ", words(args)));
        String logic = option(args, "--logic");
        // --logic overrides the scene's default key logic.
        searchParam.setSearchKeyLogic(logic == null ? sceneBo.getDefSearchKeyLogic() : SearchKeyLogicEnum.of(logic));
        searchParam.setCategory(sceneBo.getDefCategory());
        String target = option(args, "--target");
        // Without --target, no target type or range fields are set, and both print as null below.
        if (target != null) {
            // The target is lower-cased first, so "FIELDS" is accepted; an unknown target throws.
            SearchTargetTypeEnum targetType = SearchTargetTypeEnum.of(target.toLowerCase());
            if (targetType == null) {
                throw new IllegalArgumentException("unknown target " + target + " (entity or fields)");
            }
            searchParam.setSearchTargetType(targetType);
            searchParam.setSearchRangFieldList(rangeFields(sceneBo, targetType, option(args, "--range")));
        }
        System.out.println("scene " + sceneBo.getSceneId() + " \"" + sceneBo.getSceneName() + "\", content \""
                + searchParam.getSearchContent() + "\", logic " + searchParam.getSearchKeyLogic() + ", category "
                + searchParam.getCategory() + ", target " + searchParam.getSearchTargetType() + ", ranges "
                + searchParam.getSearchRangFieldList());
        return searchParam;
    }

    /**
     * The range fields of the scene's first range of the target type; with --range, the given numbers instead, each
     * with its search mode in that range (word search when the range does not list it).
     */
    private static List<SearchRangFieldBo> rangeFields(SearchSceneBo sceneBo, SearchTargetTypeEnum targetType, String numbers) {
        // Only the first range with the target type is used; if there is none, the list stays
        // empty.
        List<SearchRangFieldBo> sceneFields = new ArrayList<>(10);
        if (sceneBo.getSearchRangeList() != null) {
            sceneBo.getSearchRangeList().stream().filter(range -> range.getSearchTargetType() == targetType).findFirst()
                    .map(SearchRangeBo::getSearchRangFieldList).ifPresent(sceneFields::addAll);
        }
        if (numbers == null) {
            return sceneFields;
        }
        List<SearchRangFieldBo> rangeFields = new ArrayList<>(10);
        // The numbers are split on commas with no trimming, so "a, b" yields " b", which matches
        // no range field and gets word search.
        for (String number : numbers.split(",")) {
            SearchModeEnum mode = sceneFields.stream().filter(field -> number.equals(field.getRangeNumber())).findFirst()
                    .map(SearchRangFieldBo::getSearchMode).orElse(SearchModeEnum.WORD_OR_PHRASE_SEARCH);
            // A search mode is kept only for a fields target; an entity target gets null.
            rangeFields.add(new SearchRangFieldBo(number, targetType == SearchTargetTypeEnum.FIELDS ? mode : null));
        }
        return rangeFields;
    }

    private static void printRows(SmartSearchResp resp) {
        List<Map<String, Object>> rows = SearchResultUtil.dataSpread(resp.getRowDataList(), PRE_TAG, POST_TAG);
        for (Map<String, Object> row : rows) {
            // TreeMap sorts the keys so that every row prints its columns in the same order.
            System.out.println("  " + new TreeMap<>(row));
        }
    }

    /** The words: the arguments after the page number that are no option or option value. */
    private static List<String> words(String[] args) {
        List<String> words = new ArrayList<>(8);
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                // Every option except --log also consumes its value, so "p x --logic or y --log"
                // yields the words x and y.
                i += "--log".equals(args[i]) ? 0 : 1;
            } else {
                words.add(args[i]);
            }
        }
        return words;
    }

    private static String option(String[] args, String name) {
        // The scan starts after the page number and stops one short of the end, so an option given
        // last without a value returns null. The first occurrence wins.
        for (int i = 1; i < args.length - 1; i++) {
            if (name.equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /** Every --filter expression, parsed by QFilter.of; null when there is none. */
    private static QFilter[] filters(String[] args) {
        List<QFilter> filters = new ArrayList<>(4);
        // Every --filter is collected, in argument order.
        for (int i = 1; i < args.length - 1; i++) {
            if ("--filter".equals(args[i])) {
                filters.add(QFilter.of(args[i + 1]));
            }
        }
        // Null, not an empty array, is passed when no filter was given.
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }
}
