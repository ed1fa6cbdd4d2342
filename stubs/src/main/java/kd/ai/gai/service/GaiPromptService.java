// Stand-in for the AI platform's GPT prompt service (app gai, GaiPromptService.syncCall): instead of a language
// model it reads the sentence plainly, giving a condition for each word that starts with a word category it was given.
package kd.ai.gai.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptService {

    /** Words of the sentence: split at blanks and at Chinese or Latin commas, semicolons and full stops. */
    private static final Pattern WORD_SPLIT = Pattern.compile("[\\s,，;；。、]+");

    /** What may follow the category in a word: an optional compare sign (or 是/为, "is") and the value. */
    private static final Pattern CONDITION = Pattern.compile("^(>=|<=|!=|<>|=|>|<|:|：|是|为)?\\s*(.+)$");

    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    /**
     * Answers a prompt call. params "wordPropRelation" holds the JSON list of word categories [{k: number, v: name}].
     * A word of the input that starts with a category's name or number, followed by a value ("部门:研发部",
     * "年龄>=30"), gives the condition "k op value": numbers are compared with the given sign (= by default), texts
     * with "like 'value'" (the word as a whole; "not like" after != or <>; no condition after > or <). The
     * conditions are joined with AND and returned as {"errCode":"0","data":{"llmValue":"{\"result\":\"...\"}"}};
     * the result is empty when no word names a category.
     */
    public Map<String, Object> syncCall(Long promptId, String input, Map<String, String> params) {
        Map<String, Object> reply = new HashMap<>(4);
        // Any promptId other than null or 0 gives the same word-matching answer here, whereas the
        // platform's prompt service answers with the prompt stored under that id.
        if (promptId == null || promptId == 0L) {
            reply.put("errCode", "1");
            reply.put("errMsg", "promptId is empty");
            return reply;
        }
        List<Map<String, String>> categories = readCategories(params == null ? null : params.get("wordPropRelation"));
        List<String> conditions = new ArrayList<>(4);
        for (String word : WORD_SPLIT.split(StringUtils.defaultString(input))) {
            String condition = toCondition(word, categories);
            if (condition != null) {
                conditions.add(condition);
            }
        }
        Map<String, Object> llmValue = new HashMap<>(2);
        llmValue.put("result", String.join(" AND ", conditions));
        Map<String, Object> data = new HashMap<>(2);
        data.put("llmValue", JSON.toJSONString(llmValue));
        reply.put("errCode", "0");
        reply.put("data", data);
        return reply;
    }

    private static List<Map<String, String>> readCategories(String wordPropRelation) {
        List<Map<String, String>> categories = new ArrayList<>(8);
        if (StringUtils.isBlank(wordPropRelation)) {
            return categories;
        }
        for (Object item : JSON.parseArray(wordPropRelation)) {
            Map<?, ?> relation = (Map<?, ?>) item;
            Object key = relation.get("k");
            if (key == null) {
                continue;
            }
            // Both the name and the number of a category may start a word.
            for (Object name : new Object[]{relation.get("v"), key}) {
                if (name != null && StringUtils.isNotBlank(name.toString())) {
                    Map<String, String> category = new HashMap<>(2);
                    category.put("k", key.toString());
                    category.put("name", name.toString());
                    categories.add(category);
                }
            }
        }
        // The longest name is tried first, so "部门编码" wins over "部门".
        categories.sort(Comparator.comparing((Map<String, String> category) -> category.get("name").length()).reversed());
        return categories;
    }

    private static String toCondition(String word, List<Map<String, String>> categories) {
        for (Map<String, String> category : categories) {
            String name = category.get("name");
            if (word.length() <= name.length() || !StringUtils.startsWithIgnoreCase(word, name)) {
                continue;
            }
            Matcher matcher = CONDITION.matcher(word.substring(name.length()));
            if (!matcher.matches()) {
                continue;
            }
            String sign = matcher.group(1);
            String value = matcher.group(2).replace("'", "").trim();
            if (value.isEmpty()) {
                continue;
            }
            boolean negated = "!=".equals(sign) || "<>".equals(sign);
            boolean range = sign != null && (sign.startsWith(">") || sign.startsWith("<")) && !negated;
            if (NUMBER.matcher(value).matches()) {
                String op = negated || range || "=".equals(sign) ? sign : "=";
                return category.get("k") + " " + op + " " + value;
            }
            if (range) {
                continue;
            }
            return category.get("k") + (negated ? " not like '" : " like '") + value + "'";
        }
        return null;
    }
}
