package kd.hrmp.hrss.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.ai.wordanalysis.WordAnalysisServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchData;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchRowData;
import kd.hrmp.hrss.business.domain.search.service.ai.AISearchService;
import kd.hrmp.hrss.business.domain.search.service.ai.EsSearchByGptService;
import kd.hrmp.hrss.business.domain.search.service.common.GptFilterUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SearchParamUtil;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.hrmp.hrss.business.domain.search.service.query.ESSearchService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightService;
import kd.hrmp.hrss.common.constants.search.ai.WordAnalysisVO;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

/**
 * Jobs of the AI search: the GPT filter of a sentence with the word categories and boost groups it picks, and the
 * AI word analysis.
 */
public class AiJobs {

    /** The demo page whose scene has word categories and a GPT prompt. */
    public static final String AI_PAGE_NUMBER = "demo_aisearch";

    private AiJobs() {
    }

    /**
     * ai &lt;page number&gt; &lt;sentence&gt;: the GPT filter of the sentence for the scene of the page
     * (SearchWeightService.getSearchWeightConfList, cached in the page cache), its word categories and boost groups,
     * then the full-text search of the scene with the same words (ESSearchService.search, which reads the filter from
     * the page cache). The search object is synced first when it has no index yet.
     */
    public static void ai(String[] args) {
        // Both the page number and at least one word of the sentence are required.
        if (args.length < 2) {
            System.out.println("usage: ai <page number> <sentence>   (demo page: " + AI_PAGE_NUMBER
                    + ", e.g. ai " + AI_PAGE_NUMBER + " \"部门:研发部 年龄>=25\")");
            return;
        }
        String pageNumber = args[0];
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConfBySearchPage(pageNumber);
        if (sceneDyo == null) {
            System.out.println("no scene is bound to page " + pageNumber);
            return;
        }
        Long sceneId = (Long) sceneDyo.getPkValue();
        // The scene's search object gives the id that the search and the GPT analysis run against.
        Long searchObjId = (Long) sceneDyo.getDynamicObject("searchobj").getPkValue();
        SearchParam searchParam = new SearchParam();
        searchParam.setSearchObjId(searchObjId);
        searchParam.setSceneId(sceneId);
        // The page number also serves as the permission-control number of the search.
        searchParam.setPermCtlDymNum(pageNumber);
        // The page id keys the page cache. The GPT analysis cached under it below is what
        // ESSearchService.search reads later, so both calls must use this same searchParam.
        searchParam.setPageId("ai-job-" + pageNumber);
        // Everything after the page number is rejoined with single spaces, so the args p a b give
        // the content "a b".
        searchParam.setSearchContent(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        SearchKeyLogicEnum keyLogic = SearchKeyLogicEnum.of(sceneDyo.getString("searchkeytype"));
        // A scene with no key type, or one that SearchKeyLogicEnum.of does not know, falls back to
        // OR.
        searchParam.setSearchKeyLogic(keyLogic == null ? SearchKeyLogicEnum.OR : keyLogic);
        searchParam.setCategory(SearchCategoryEnum.of(sceneDyo.getString("searchcategory")));

        Map<String, Object> appParams = SystemParamUtil.queryHRSSSystemConfig();
        System.out.println("app parameters: " + appParams + " -> GPT " + (SystemParamUtil.useBosGpt() ? "of the platform"
                : SystemParamUtil.useCustomerGpt() ? "of the customer plug-in" : "off"));
        System.out.println("scene " + sceneId + " " + sceneDyo.getString("number") + ", word categories: "
                + EsSearchByGptService.getWordCategoryMap(sceneId));
        // The search hands the words to GPT joined by the scene's key logic; the same content hits the page cache.
        String content = SearchParamUtil.getSearchContent(searchParam);
        System.out.println("content: " + content);
        InputFilterAnalysisRst analysis = SearchWeightService.getInstance().getSearchWeightConfList(content, sceneId,
                searchParam.getPageId());
        // A null analysis is treated like one without a GPT filter.
        QFilter gptFilter = analysis == null ? null : analysis.getGptFilterResult();
        System.out.println("GPT filter: " + (gptFilter == null ? "none (the search uses the default weights)" : gptFilter));
        if (gptFilter != null) {
            System.out.println("categories: " + GptFilterUtil.getCategoryMap(gptFilter,
                    EsSearchByGptService.getWordCategoryMap(sceneId)));
            // The word configurations are listed only when GPT returned a filter.
            for (SmartSearchWordConfig wordConfig : analysis.getSearchWordConfigList()) {
                System.out.println("  " + wordConfig.getAiField() + ":");
                for (SmartSearchBoostGroup boostGroup : wordConfig.getBoostGroupList()) {
                    List<String> fields = new ArrayList<>(4);
                    for (SmartSearchEntity entity : boostGroup.getEntityList()) {
                        fields.add(entity.getEntityAlias() + " " + entity.getFieldAliasStr());
                    }
                    System.out.println("    boost " + boostGroup.getBoostValue() + ": " + fields);
                }
            }
        }

        // The search needs an index for the scene's search object, so the object is synced first
        // when its index is missing.
        SyncJobs.syncIfNoIndex(sceneDyo.getDynamicObject("searchobj").getString("number"));
        // The tag pair marks highlighted words; 0 and 20 are the start row and the row count of
        // the listing.
        SmartSearchResp resp = ESSearchService.search(searchParam, null, null, "<em>", "</em>", 0, 20);
        System.out.println("search: " + resp.getTotalHits());
        for (SmartSearchRowData row : resp.getRowDataList()) {
            System.out.println("  " + values(row));
            // Rows without nested entity data carry null here, not an empty map.
            if (row.getNestEntityData() != null) {
                row.getNestEntityData().forEach((alias, nestRows) -> nestRows.forEach(
                        nestRow -> System.out.println("    " + alias + " " + values(nestRow))));
            }
        }
    }

    /**
     * words &lt;text&gt;: the AI word analysis of the text (AISearchService.wordAIAnalysis against the local
     * word-analysis service): the words of the analysis that are similar to a typed word, with their category.
     */
    public static void words(String[] args) {
        // At least one word of text is required.
        if (args.length == 0) {
            System.out.println("usage: words <text>");
            return;
        }
        // The word-analysis service is started before wordAIAnalysis calls it, and what start
        // returns is printed.
        System.out.println("word-analysis service: " + WordAnalysisServer.start());
        String text = String.join(" ", args);
        List<WordAnalysisVO> words = AISearchService.getInstance().wordAIAnalysis(text);
        System.out.println("wordAIAnalysis(\"" + text + "\") returned " + words.size() + " word(s):");
        for (WordAnalysisVO word : words) {
            System.out.println("  " + word.getCategory() + ": " + word.getEntity());
        }
    }

    /**
     * Formats a row as "key=value, key=value" in the map's iteration order; a null cell prints as
     * null. For example, {name=A, age=30} becomes "name=A, age=30".
     */
    private static String values(SmartSearchRowData row) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, SmartSearchData> value : row.getRowData().entrySet()) {
            // The separator is written only before the second and later entries.
            text.append(text.length() == 0 ? "" : ", ").append(value.getKey()).append('=')
                    .append(value.getValue() == null ? null : value.getValue().getValue());
        }
        return text.toString();
    }
}
