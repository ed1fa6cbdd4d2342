/*
 * Maps each search mode between the code stored in a scene and a display name loaded from the
 * hrmp-hrss-common resources. getKey() loads that name again on every call. The two static lookups
 * scan all three constants and return null when nothing matches.
 */
package kd.hrmp.hrss.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 搜索范围字段的搜索方式; value 为场景中存储的编码, key 为显示名称
 */
public enum SearchModeEnum {

    FUZZY_SEARCH("fuzzy", "模糊搜索", "SearchModeEnum_0"),

    WORD_OR_PHRASE_SEARCH("word", "分词搜索", "SearchModeEnum_1"),

    EXACT_SEARCH("exact", "精确搜索", "SearchModeEnum_2");

    private final String value;

    private final String name;

    private final String resId;

    SearchModeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return ResManager.loadKDString(name, resId, "hrmp-hrss-common");
    }

    /**
     * 按存储编码取显示名称; 未知编码返回null
     */
    public static String getKey(String value) {
        // equals is called on the constant's code, so a null argument returns null rather than
        // throwing. For example, getKey("word") returns the loaded text for WORD_OR_PHRASE_SEARCH.
        for (SearchModeEnum mode : values()) {
            if (mode.value.equals(value)) {
                return mode.getKey();
            }
        }
        return null;
    }

    /**
     * 按显示名称取存储编码; 未知名称返回null
     */
    public static String getValue(String key) {
        for (SearchModeEnum mode : values()) {
            // Each pass reloads the display name through getKey(), so the match is against
            // whatever text the resources return at the time of the call.
            if (mode.getKey().equals(key)) {
                return mode.value;
            }
        }
        return null;
    }
}
