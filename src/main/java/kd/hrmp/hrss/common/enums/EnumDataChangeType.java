/*
 * Maps each data change kind to the string code used when syncing. For example, getType returns
 * labelupdate for LABEL_UPDATE.
 */
package kd.hrmp.hrss.common.enums;

/**
 * 数据变更类型, 同步接收方据此更新搜索索引
 */
public enum EnumDataChangeType {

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
