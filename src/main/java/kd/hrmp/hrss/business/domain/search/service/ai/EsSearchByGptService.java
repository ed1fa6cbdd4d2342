/*
 * Turns search text into a QFilter with GPT, giving it the AI word categories from the scene's
 * sort-weight configuration as the terms it may use. wordGPTAnalysis checks the text, the GPT
 * system switch and the category list in that order, and returns null at the first one that is
 * missing. When the platform GPT is used, it takes the prompt from the scene. It then calls
 * SmartSearchGptService through execWordCategory, which also turns a KDBizException from that call
 * into null.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;
import kd.hrmp.hrss.business.domain.search.service.searchweight.SearchWeightConfHelper;

public class EsSearchByGptService {

    private static final Log LOGGER = LogFactory.getLog(EsSearchByGptService.class);

    public static EsSearchByGptService getInstance() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final EsSearchByGptService INSTANCE = new EsSearchByGptService();
    }

    /**
     * gpt解析生成qfilter
     * @param searchContent
     * @param sceneId
     * @return
     */
    public QFilter wordGPTAnalysis(String searchContent, Long sceneId) {
        LOGGER.info("DO_SEARCH_LOG" + "wordGPTAnalysis param:[searchKeyWords:{}, sceneId:{}]", searchContent, sceneId);
        //1.搜索内容是否为空
        if (HRStringUtils.isEmpty(searchContent)) {
            return null;
        }
        //2.gpt是否开启
        if (!SystemParamUtil.gptEnable()) {
            LOGGER.info("DO_SEARCH_LOG" + "wordGPTAnalysis GPT disable");
            return null;
        }
        // Unlike the checks before it, a missing weight configuration throws KDBizException from
        // getWordCategoryMap rather than returning null.
        List<Map<String, String>> aiWordParam = getWordCategoryMap(sceneId);
        if (aiWordParam.isEmpty()) {
            LOGGER.info("DO_SEARCH_LOG" + "wordGPTAnalysis ai word empty!");
            return null;
        }
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConf(sceneId);
        //3.调用本地gpt还是bosgpt
        boolean useBosGpt = SystemParamUtil.useBosGpt();
        LOGGER.info("wordGPTAnalysis use bos GPT:{}", useBosGpt);
        // The prompt id stays 0 when the local GPT is used; only the platform GPT needs the
        // scene's prompt.
        long promptId = 0;
        if (useBosGpt) {
            DynamicObject gptPromptDyo = sceneDyo.getDynamicObject("gptprompt");
            // Once the platform GPT is chosen, a scene without a GPT prompt stops the search with
            // an error instead of falling back to no filter.
            if (gptPromptDyo == null) {
                throw new KDBizException(ResManager.loadKDString("场景的“GPT提示词”为空。",
                        "EsSearchByGptService_1", "hrmp-hrss-business",
                        new Object[0]));
            }
            promptId = gptPromptDyo.getLong("id");
        }
        QFilter gptFilterResult = execWordCategory(searchContent, aiWordParam, promptId);
        LOGGER.info("DO_SEARCH_LOG"+"GTP Analysis result:{}", gptFilterResult);
        return gptFilterResult;
    }

    /**
     * Builds one {"k": number, "v": localized name} map for each weight entry that has an AI word
     * category, keeping entry order and any repeats. For example, an entry with category number
     * "dept" and name "Department" gives {k=dept, v=Department}. Entries without a category are
     * skipped, so the list can be empty even though the configuration exists.
     */
    public static List<Map<String, String>> getWordCategoryMap(Long sceneId) {
        DynamicObject sceneWeightDyo = SearchWeightConfHelper.getInstance().querySearchWeightBySceneId(sceneId);
        if (sceneWeightDyo == null) {
            throw new KDBizException(ResManager.loadKDString("请配置“排序权重”。",
                    "EsSearchByGptService_0", "hrmp-hrss-business",
                    new Object[0]));
        }
        List<Map<String,String>> aiWordParam = Lists.newArrayListWithCapacity(16);

        DynamicObjectCollection weightConfColl = sceneWeightDyo.getDynamicObjectCollection("entryentity");
        for (DynamicObject weightConfDyo : weightConfColl) {
            HashMap<String, String> wordCategoryMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject aiWordCategory = weightConfDyo.getDynamicObject("aiwordcategory");
            if (aiWordCategory == null) {
                continue;
            }
            String number = aiWordCategory.getString("number");
            // getLocaleValue returns the name in the current language.
            String name = aiWordCategory.getLocaleString("name").getLocaleValue();
            wordCategoryMap.put("k", number);
            wordCategoryMap.put("v", name);
            aiWordParam.add(wordCategoryMap);
        }
        return aiWordParam;
    }

    private static QFilter execWordCategory(String searchWord, List<Map<String,String>> aiWordParam, long promptId) {
        // Only KDBizException is caught and logged; other runtime exceptions from the GPT call
        // reach the caller.
        try {
            return SmartSearchGptService.getQFilterByGpt(searchWord, aiWordParam, promptId);
        } catch (KDBizException kdBizException) {
            LOGGER.error("DO_SEARCH_LOG" + "getWordCategory fail:" + kdBizException.getMessage());
            return null;
        }
    }
}
