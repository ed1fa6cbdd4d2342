/*
 * Splits the search text into the keywords to be matched, dropping words that are display names of
 * the selected label values, and can join those keywords back into one string.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class SearchParamUtil {

    /**
     * 获取能通过输入搜索key搜索到的数据
     */
    public static String getSearchContent(SearchParam searchParam) {
        List<String> searchContentList = getSearchContentList(searchParam);
        if (searchContentList.isEmpty()) {
            return "";
        }
        // Words are joined using the value of the search key logic as the separator.
        return searchContentList.stream().collect(Collectors.joining(searchParam.getSearchKeyLogic().getValue()));
    }

    public static List<String> getSearchContentList(SearchParam searchParam) {
        String searchContent = searchParam.getSearchContent();
        // Splitting on single spaces leaves empty pieces where spaces repeat, and these are
        // skipped below. Example: "foo  bar" gives foo, an empty string and bar; if bar is a
        // selected label name, only foo is kept.
        String[] searchContentArr = searchContent.trim().split(" ");

        //标签值是否命中的检验
        List<String> labelNameList = null;
        List<LabelValCompResp> labelValCompSelList = searchParam.getLabelValCompSelList();
        if (CollectionUtils.isNotEmpty(labelValCompSelList)) {
            labelNameList = labelValCompSelList.stream().map(LabelValCompResp::getDisplayName).collect(Collectors.toList());
        }

        List<String> searchContentList = new ArrayList<>(10);

        for (String singleContent : searchContentArr) {
            if (HRStringUtils.isEmpty(singleContent)) {
                continue;
            }
            //标签值拼接的值不需要参加搜索
            if (labelNameList != null && labelNameList.contains(singleContent)) {
                continue;
            }
            searchContentList.add(singleContent);
        }
        return searchContentList;
    }
}
