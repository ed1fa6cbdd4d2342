package kd.hrmp.hrss.common.enums;

/**
 * 数据变更类型, 同步接收方据此更新搜索索引
 */
public enum EnumDataChangeType {

    /**
     * 新增数据
     */
    INSERT("insert"),

    /**
     * 修改数据
     */
    UPDATE("update"),

    /**
     * 删除数据
     */
    DELETE("delete"),

    /**
     * 数据的标签值变更
     */
    LABEL_UPDATE("labelupdate");

    private final String type;

    EnumDataChangeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
