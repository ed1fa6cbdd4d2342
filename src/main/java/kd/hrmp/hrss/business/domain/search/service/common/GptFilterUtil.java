/*
 * Gathers the property names of a QFilter and all its nested filters, and uses them to pick
 * entries out of a word-to-property relation list. collectCategory walks the filter tree depth
 * first. getCategoryMap turns the relation list into a k-to-v map and keeps only the keys that
 * were collected.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

public class GptFilterUtil {

    public static Map<String, String> getCategoryMap(QFilter gptFilterResult,
                                                     List<Map<String, String>> wordPropRelation) {

        //解析描述的分类
        List<String> categoryList = collectCategory(gptFilterResult);
        if (CollectionUtils.isEmpty(categoryList) ||
                CollectionUtils.isEmpty(wordPropRelation)) {
            return Collections.emptyMap();
        }

        // Each relation map supplies its "k" and "v" entries; when keys repeat, the first one
        // wins.
        Map<String, String> wordKvMap = wordPropRelation.stream().collect(Collectors.
                toMap(map -> map.get("k"), map -> map.get("v"), (k1, k2) -> k1));

        wordKvMap.keySet().removeIf(key -> !categoryList.contains(key));

        return wordKvMap;
    }


    /**
     * 某字段如果有分类，需要获取该分类也进行查询
     */
    public static List<String> collectCategory(QFilter gptFilterResult) {
        //最后的集合
        List<String> categoryList = new ArrayList<>(10);
        if (gptFilterResult == null) {
            return categoryList;
        }
        String property = gptFilterResult.getProperty();
        // Properties equal to "1" are left out; duplicates are kept, in the order they are
        // visited.
        if (!"1".equals(property)) {
            categoryList.add(property);
        }
        List<QFilter.QFilterNest> nests = gptFilterResult.getNests(false);

        //递归处理嵌套的结果
        for (QFilter.QFilterNest nest : nests) {
            categoryList.addAll(collectCategory(nest.getFilter()));

        }
        return categoryList;
    }


}
