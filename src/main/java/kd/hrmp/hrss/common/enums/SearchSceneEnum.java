/*
 * Maps the two search range information types, entity and fields, between the code stored in a
 * scene and a display name loaded from the hrmp-hrss-common resources. The static getValue and
 * getKey lookups scan both constants and return null when nothing matches.
 */
package kd.hrmp.hrss.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 搜索范围的信息类型(searchinfotype); value 为场景中存储的编码, key 为显示名称
 */
public enum SearchSceneEnum {

    /**
     * 按实体搜索
     */
    ENTITY("entity", "实体", "SearchSceneEnum_0"),

    /**
     * 按字段搜索
     */
    FIELDS("fields", "字段", "SearchSceneEnum_1");

    private final String value;

    private final String name;

    private final String resId;

    SearchSceneEnum(String value, String name, String resId) {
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
     * 按显示名称取存储编码; 未知名称返回null
     */
    public static String getValue(String key) {
        // The display name is reloaded for each constant on every call, so the comparison uses the
        // resource text as it stands at that moment.
        for (SearchSceneEnum sceneEnum : values()) {
            if (sceneEnum.getKey().equals(key)) {
                return sceneEnum.value;
            }
        }
        return null;
    }

    /**
     * 按存储编码取显示名称; 未知编码返回null
     */
    public static String getKey(String value) {
        for (SearchSceneEnum sceneEnum : values()) {
            // Calling equals on the constant's code means a null input returns null rather than
            // throwing.
            if (sceneEnum.value.equals(value)) {
                return sceneEnum.getKey();
            }
        }
        return null;
    }
}
