/*
 * Turns a search phrase into an InputFilterAnalysisRst by getting a QFilter from GPT analysis and
 * then looking up the field weight configuration for the word categories in that filter. Within a
 * page the filter is cached in PageCache under "last_data#" plus the phrase, so repeating a search
 * on the same page skips the GPT call. getInstance hands out a new, stateless object on each call.
 */
package kd.hrmp.hrss.business.domain.search.service.searchweight;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.ai.EsSearchByGptService;
import kd.hrmp.hrss.business.domain.search.service.common.GptFilterUtil;
import kd.hrmp.hrss.common.model.search.InputFilterAnalysisRst;

import org.apache.commons.collections.CollectionUtils;

/**
 * 智能检索服务类
 */
public class SearchWeightService {

    private static final Log LOGGER = LogFactory.getLog(SearchWeightService.class);

    private SearchWeightService(){
    }

    public static SearchWeightService getInstance(){
        return new SearchWeightService();
    }


    /**
     * <h1>根据输入的关键字，获取搜索配置</h1>
     *
     * @param searchContent 输入的关键字
     * @param sceneId       场景id
     * @param pageId        页面id，用于缓存GPT分析结果
     * @return InputFilterAnalysisRst
     */
    public InputFilterAnalysisRst getSearchWeightConfList(String searchContent,Long sceneId,String pageId){
        QFilter gptFilterResult =null;
        LOGGER.info("getSearchWeightConfList.pageId:{}",pageId);
        // The cache is only used when a page id is given; a cached string is deserialized back
        // into the QFilter, and an empty entry falls through to GPT analysis.
        if (HRStringUtils.isNotEmpty(pageId)) {
            PageCache pageCache = new PageCache(pageId);
            String responseData = pageCache.get("last_data#" + searchContent);
            LOGGER.info("getSearchWeightConfList.responseData:{}",responseData);
            if (HRStringUtils.isNotEmpty(responseData)) {
                gptFilterResult = QFilter.fromSerializedString(responseData);
            }
        }
        if(gptFilterResult==null){
            // 通过gpt分析获取结构化的查询qfilter
            LOGGER.info("getSearchWeightConfList.wordGPTAnalysis start");
            // GPT is called only on a cache miss, and its result is stored only when it is
            // non-null and a page id exists, so a failed analysis is retried on the next search
            // instead of being cached.
            gptFilterResult = EsSearchByGptService.getInstance().wordGPTAnalysis(searchContent, sceneId);
            if (HRStringUtils.isNotEmpty(pageId)&&gptFilterResult!=null) {
                LOGGER.info("getSearchWeightConfList.gptFilterResult:{}",gptFilterResult.toString());
                PageCache pageCache = new PageCache(pageId);
                pageCache.put("last_data#" + searchContent, gptFilterResult.toSerializedString());
            }
            LOGGER.info("getSearchWeightConfList.wordGPTAnalysis end");
        }else{
            LOGGER.info("getSearchWeightConfList.gptFilterResult.toSerializedString:{}",gptFilterResult.toString());
        }
        InputFilterAnalysisRst inputFilterAnalysisRst;
        // A failed analysis yields a null result rather than an exception, so callers must check
        // for null.
        if (gptFilterResult == null) {
            LOGGER.info("DO_SEARCH_LOGGPT analysis fail,has no words or GPT fail!");
            inputFilterAnalysisRst=null;
        } else {
            inputFilterAnalysisRst=new InputFilterAnalysisRst();
            inputFilterAnalysisRst.setInput(searchContent);
            inputFilterAnalysisRst.setGptFilterResult(gptFilterResult);
            //把gpt分析过关键词信息与查询所需字段组装
            List<SmartSearchWordConfig> searchWordConfigList = queryInputEntityFieldCfg(sceneId, gptFilterResult);
            inputFilterAnalysisRst.setSearchWordConfigList(searchWordConfigList);
            LOGGER.info("DO_SEARCH_LOGassembleSearchWeightConfList result:{}",inputFilterAnalysisRst);
        }
        return inputFilterAnalysisRst;
    }

    /**
     * 根据GPT分析结果中的词性类别，查询对应的字段权重配置
     *
     * @param sceneId          场景id
     * @param gptFilterResult  GPT过滤结构体
     * @return 词性字段配置
     */
    public List<SmartSearchWordConfig> queryInputEntityFieldCfg(Long sceneId, QFilter gptFilterResult) {
        // With no categories in the filter an empty list is returned without reading the weight
        // configuration, so a missing configuration raises no error in that case.
        List<String> categoryList = GptFilterUtil.collectCategory(gptFilterResult);
        if (CollectionUtils.isEmpty(categoryList)) {
            return Collections.emptyList();
        }
        return SearchWeightConfHelper.getInstance().getAiFieldConfigures(categoryList,sceneId);
    }


}
