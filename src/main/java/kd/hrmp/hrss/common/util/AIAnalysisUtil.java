/*
 * Decides whether a user's search word and a word from AI segmentation count as the same term.
 * Both are compared only after all whitespace is removed and the text is lowercased.
 */
package kd.hrmp.hrss.common.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * AI分词结果比对工具
 */
public class AIAnalysisUtil {

    private AIAnalysisUtil() {
    }

    /**
     * 搜索词与分词结果是否相近: 去掉空白并忽略大小写后相等, 或一方包含另一方且较短的一方不少于较长一方的一半,
     * 例如 "张三" 与 "张三的" 相近, "a" 与 "java" 不相近。任一方为空时不相近。
     */
    public static boolean isSimilarKeyWord(String keyWord, String analysisWord) {
        String word1 = normalize(keyWord);
        String word2 = normalize(analysisWord);
        if (word1.isEmpty() || word2.isEmpty()) {
            return false;
        }
        if (word1.equals(word2)) {
            return true;
        }
        // With equal lengths, word1 is taken as the shorter, and the reference check on the next
        // line then picks word2 as the longer.
        String shorter = word1.length() <= word2.length() ? word1 : word2;
        String longer = shorter == word1 ? word2 : word1;
        // For example, "java" and "javascript" give 4*2=8, which is less than 10, so they are not
        // similar; "ab" and "abc" give 4, which is at least 3, so they are similar.
        return longer.contains(shorter) && shorter.length() * 2 >= longer.length();
    }

    private static String normalize(String word) {
        if (word == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing the same whatever the server locale is, for example for
        // the Turkish dotted i.
        return StringUtils.deleteWhitespace(word).toLowerCase(Locale.ROOT);
    }
}
