/*
 * Maps QFilter comparison operator strings to localized titles, for showing filters as readable
 * text. Each constant pairs a multi-language title with the operator text that QFilter.getCP
 * returns. The static getName(String) scans the constants for an exact, case-sensitive match and
 * returns that title. It returns null for a null or unknown operator, and QFilterSaveLogHelper
 * then falls back to the raw operator.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 过滤条件比较标志
 */
public enum QCPTitleEnum {

    EQUAL(new MultiLangEnumBridge("等于","QCPTitleEnum_0","hrmp-hrss-business"), "="),
    /**
     * 小于
     */
    LESS_THAN(new MultiLangEnumBridge("小于","QCPTitleEnum_1","hrmp-hrss-business"), "<"),
    /**
     * 大于
     */
    GREATER_THAN(new MultiLangEnumBridge("大于","QCPTitleEnum_2","hrmp-hrss-business"), ">"),
    /**
     * 小于等于
     */
    LESS_OR_EQUAL(new MultiLangEnumBridge("小于等于","QCPTitleEnum_3","hrmp-hrss-business"), "<="),
    /**
     * 大于等于
     */
    GREATER_OR_EQUAL(new MultiLangEnumBridge("大于等于","QCPTitleEnum_4","hrmp-hrss-business"), ">="),
    /**
     * 不等于
     */
    NOT_EQUAL(new MultiLangEnumBridge("不等于","QCPTitleEnum_5","hrmp-hrss-business"), "!="),

    /**
     * 不等于
     */
    MUL_NOT_EQUAL(new MultiLangEnumBridge("不等于","QCPTitleEnum_5","hrmp-hrss-business"), "<>"),
    /**
     * 为空
     */
    IS_NULL(new MultiLangEnumBridge("为空","QCPTitleEnum_6","hrmp-hrss-business"), "is null"),
    /**
     * 不为空
     */
    IS_NOT_NULL(new MultiLangEnumBridge("不为空","QCPTitleEnum_7","hrmp-hrss-business"), "is not null"),
    /**
     * 在...中
     */
    IN(new MultiLangEnumBridge("在...中","QCPTitleEnum_8","hrmp-hrss-business"), "in"),

    /**
     * 不在...中
     */
    NOT_IN(new MultiLangEnumBridge("不在...中","QCPTitleEnum_9","hrmp-hrss-business"), "not in"),
    /**
     * 包含
     */
    CONTAINS(new MultiLangEnumBridge("包含","QCPTitleEnum_10","hrmp-hrss-business"), "like"),
    /**
     * 不包含
     */
    NOT_CONTAINS(new MultiLangEnumBridge("不包含","QCPTitleEnum_11","hrmp-hrss-business"), "not like"),
    ;


    /**
     * Title wrapper; the text is resolved in the current language each time getName is called.
     */
    private final MultiLangEnumBridge name;

    /**
     * Operator text as it appears in QFilter, such as "not in" or "like"; getName(String) compares
     * it exactly against this.
     */
    private final String value;

    private QCPTitleEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public static String getName(String value) {
        if (value == null) {
            return null;
        }

        // The first constant whose operator equals the input wins. The match is case-sensitive, so
        // "IN" finds nothing while "in" gives the IN title.
        for (QCPTitleEnum se : values()) {
            if (!value.equals(se.getValue())) {
                continue;
            }
            return se.getName();
        }

        return null;
    }

    public String getValue() {
        return value;
    }
}
