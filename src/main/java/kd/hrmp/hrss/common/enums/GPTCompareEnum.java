/*
 * Translates a comparison operator produced by GPT keyword analysis into the operator string used
 * to build a QFilter. getEnum finds the constant by its GPT operator text, and getQFilterOp gives
 * the QFilter side. Most operators map to themselves, while contains and not contains become like
 * and not like.
 */
package kd.hrmp.hrss.common.enums;

/**
 * GPT关键词分析给出的比较符, 及其对应的QFilter比较符
 */
public enum GPTCompareEnum {

    EQUALS("=", "="),

    NOT_EQUALS("!=", "!="),

    GREATER_THAN(">", ">"),

    GREATER_EQUALS(">=", ">="),

    LESS_THAN("<", "<"),

    LESS_EQUALS("<=", "<="),

    /**
     * 包含, 按分词匹配查询
     */
    CONTAINS("contains", "like"),

    /**
     * 不包含, 分词匹配取反
     */
    NOT_CONTAINS("not contains", "not like"),

    /**
     * 在列表中, 取值为逗号分隔的列表
     */
    IN("in", "in"),

    NOT_IN("not in", "not in");

    private final String operator;

    private final String qFilterOp;

    GPTCompareEnum(String operator, String qFilterOp) {
        this.operator = operator;
        this.qFilterOp = qFilterOp;
    }

    public String getQFilterOp() {
        return qFilterOp;
    }

    /**
     * 按比较符查找, 忽略大小写及首尾空格; 未知比较符返回null
     */
    public static GPTCompareEnum getEnum(String operator) {
        if (operator == null) {
            return null;
        }
        // Trimming first lets " Not Contains " match NOT_CONTAINS after the case-insensitive
        // comparison. Spaces inside the text must still match exactly, so "not  in" with two
        // spaces returns null.
        String op = operator.trim();
        for (GPTCompareEnum compareEnum : values()) {
            if (compareEnum.operator.equalsIgnoreCase(op)) {
                return compareEnum;
            }
        }
        return null;
    }
}
