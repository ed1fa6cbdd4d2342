/*
 * Lists the search field type codes stored for scene fields, such as enum or basedata. getValue
 * returns the stored code, and field kinds not listed here have no constant.
 */
package kd.hrmp.hrss.common.searchscene;

/**
 * 场景搜索字段类型(sceneentryentity.searchfieldtype); 其他字段存其值类型
 */
public enum FieldType {

    /**
     * 枚举(下拉、多选下拉)
     */
    ENUM("enum"),

    /**
     * 基础资料
     */
    BASE_DATA("basedata"),

    /**
     * 金额
     */
    MONEY("money"),

    /**
     * 数值(整数、长整数、小数)
     */
    NUMBER("number"),

    /**
     * 布尔
     */
    BOOLEAN("boolean");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
