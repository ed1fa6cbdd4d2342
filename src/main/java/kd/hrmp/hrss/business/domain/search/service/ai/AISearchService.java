/*
 * Sends the user's search text to a word-analysis HTTP service and turns the reply into
 * WordAnalysisVO items. wordAIAnalysis posts the text through postWordAIAnalysis, then
 * handleHttpResult parses the JSON, checks the status code and merges the returned entities by
 * category. generateWordAnalysisVOList then pairs each entity with every space-separated keyword
 * it is judged similar to. An empty reply, a JSON parse error or a non-success status gives an
 * empty list instead of an exception. A single instance is shared through the holder class.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.constants.search.AISearchConstants;
import kd.hrmp.hrss.common.constants.search.ai.WordAnalysisVO;
import kd.hrmp.hrss.common.util.AIAnalysisUtil;
import kd.hrmp.hrss.common.util.HttpClientUtil;

import org.apache.commons.collections.CollectionUtils;

public class AISearchService {

    private static final Log LOGGER = LogFactory.getLog(AISearchService.class);


    public static AISearchService getInstance() {

        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final AISearchService INSTANCE = new AISearchService();

    }

    /**
     * 调用ai服务做分词
     *
     * @param searchKeyWords
     * @return
     */
    public List<WordAnalysisVO> wordAIAnalysis(String searchKeyWords) {
        String responseStr = postWordAIAnalysis(searchKeyWords);
        // An empty response body means there is nothing to match, so no request result is parsed.
        if (HRStringUtils.isEmpty(responseStr)) {
            return Collections.emptyList();
        }

        return handleHttpResult(responseStr, searchKeyWords);
    }

    /**
     * 发送请求到AI中心
     *
     * @return
     */
    public String postWordAIAnalysis(String searchKeyWords) {
        // The URL is read from the system property on every call, so a change to the property
        // applies to the next search.
        String url = System.getProperty("elasticsearch.server.search.wordanalysis");
        LOGGER.info("AISearchService.url is {}", url);

        // The body is JSON such as {"parse_field":[],"raw_text":"<search text>"}.
        return HttpClientUtil.doPost(generateEntityMap(searchKeyWords), url);
    }

    @ExcludeFromJacocoGeneratedReport
    private List<WordAnalysisVO> handleHttpResult(String responseStr, String searchContent) {
        HashMap<String, Object> response;
        try {
            // Text that is not valid JSON raises JSONException, which is logged and turned into an
            // empty list.
            response = (HashMap<String, Object>) JSON.parseObject(responseStr, HashMap.class);
        } catch (JSONException exception) {
            LOGGER.error("ai word analysis fiald:", exception);
            return Collections.emptyList();
        }

        Integer statusCode = (Integer) response.get("statusCode");
        // A missing status code is handled like a failed one.
        if (null == statusCode || !statusCode.equals(AISearchConstants.AI_SUCCESS)) {

            return Collections.emptyList();
        }

        List<WordAnalysisVO> returnList = Lists.newArrayListWithExpectedSize(10);
        // Each data item is expected to be a map with a category string and an optional entities
        // list.
        List<Map<String, Object>> data = (List<Map<String, Object>>) response.get("data");
        LOGGER.info("ai word analysis result data={}", JSON.toJSONString(data));
        // Data items that share a category are merged; an item without entities adds none.
        Map<String, List<Map<String, Object>>> groupByCategory = data.stream().collect(Collectors.toMap(entry -> (String) entry.get("category"), entry -> new ArrayList<>(Optional.ofNullable((List<Map<String, Object>>) entry.get("entities")).orElse(Collections.emptyList())), (first, second) -> {
            // The first list is a new ArrayList, so merging does not change the lists in the
            // parsed response; for example, two items with category "org" and one entity each
            // become one list of two entities.
            first.addAll(second);
            return first;
        }));

        // Collectors.toMap builds a HashMap, so the categories, and therefore the returned items,
        // do not follow the order of the data array.
        for (Map.Entry<String, List<Map<String, Object>>> category : groupByCategory.entrySet()) {
            List<WordAnalysisVO> wordAnalysisVOS = generateWordAnalysisVOList(searchContent, category);
            if (CollectionUtils.isNotEmpty(wordAnalysisVOS)) {
                returnList.addAll(wordAnalysisVOS);
            }
        }
        LOGGER.info("ai word analysis compare result={}", JSON.toJSONString(returnList));
        return returnList;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<WordAnalysisVO> generateWordAnalysisVOList(String searchContent, Map.Entry<String, List<Map<String, Object>>> category) {
        List<Map<String, Object>> entries = category.getValue();
        // The text is split on single spaces after trimming, so "Zhang  dev" gives "Zhang", "" and
        // "dev". The empty string is compared like any other keyword.
        String[] splits = searchContent.trim().split(" ");
        List<String> searchKeyWords = Arrays.stream(splits).collect(Collectors.toList());
        List<WordAnalysisVO> analysisVOList = Lists.newArrayListWithCapacity(entries.size());
        // Every entity is checked against every keyword, so one entity can produce several items;
        // for example, 2 entities and 3 keywords give at most 6.
        for (Map<String, Object> entry : entries) {
            for (String searchKeyWord : searchKeyWords) {
                boolean isSimilar = AIAnalysisUtil.isSimilarKeyWord(searchKeyWord, (String) entry.get("value"));
                if (isSimilar) {
                    // Each match gets a copy of the entity holding the user's own spelling, so the
                    // response entity keeps its value for the next keywords.
                    Map<String, Object> matchEntry = new JSONObject(new HashMap<>(entry));
                    matchEntry.put("value", searchKeyWord);
                    WordAnalysisVO wordAnalysisVO = new WordAnalysisVO(category.getKey(), matchEntry);
                    analysisVOList.add(wordAnalysisVO);
                }
            }
        }
        return analysisVOList;
    }

    private String generateEntityMap(String searchKeyWords) {
        Map<String, Object> entityMap = Maps.newHashMap();
        entityMap.put("parse_field", new String[0]);
        entityMap.put("raw_text", searchKeyWords);
        return JSON.toJSONString(entityMap);

    }
}
