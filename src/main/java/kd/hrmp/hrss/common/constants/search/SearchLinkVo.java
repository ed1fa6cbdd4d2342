/*
 * Carries the search chain shown on the test page for one query: the word searched, the AI word
 * categories it was split into, and the entities searched. SearchResultVO holds one of these next
 * to the result table. Both lists lead down to the same SearchEntityVo type.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

/**
 * 搜索场景测试页: 搜索链路(搜索词、AI词分类、搜索实体)
 */
public class SearchLinkVo {

    /**
     * 搜索词
     */
    private String searchWord;

    /**
     * AI词分类
     */
    private List<GptAiWordVo> gptAiWord;

    /**
     * 搜索实体
     */
    private List<SearchEntityVo> searchEntity;

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public List<GptAiWordVo> getGptAiWord() {
        return gptAiWord;
    }

    public void setGptAiWord(List<GptAiWordVo> gptAiWord) {
        this.gptAiWord = gptAiWord;
    }

    public List<SearchEntityVo> getSearchEntity() {
        return searchEntity;
    }

    public void setSearchEntity(List<SearchEntityVo> searchEntity) {
        this.searchEntity = searchEntity;
    }
}
