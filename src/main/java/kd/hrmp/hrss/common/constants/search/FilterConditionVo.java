/*
 * Carries one filter condition for the search scene test page: the field alias, its display name
 * and type, and the entity it belongs to. It also records whether values are picked from a fixed
 * option list or typed freely, along with the options themselves. It is a plain mutable bean with
 * no validation, so every property may be null until it is set.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

/**
 * 搜索场景测试页: 筛选条件
 */
public class FilterConditionVo {

    /**
     * 字段别名
     */
    private String number;

    /**
     * 显示名称
     */
    private String displayName;

    /**
     * 筛选字段类型
     */
    private String filedType;

    /**
     * 实体编码
     */
    private String realEntityNumber;

    /**
     * 筛选方式: 1 枚举, 2 自定义
     */
    private String filterType;

    /**
     * 可选项
     */
    private List<FilterOptionVo> filterOption;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFiledType() {
        return filedType;
    }

    /**
     * The accessors are spelled getFiledType and setFiledType, so bean mappers that derive names
     * from accessors see the property filedType, not fieldType.
     */
    public void setFiledType(String filedType) {
        this.filedType = filedType;
    }

    public String getRealEntityNumber() {
        return realEntityNumber;
    }

    public void setRealEntityNumber(String realEntityNumber) {
        this.realEntityNumber = realEntityNumber;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    /**
     * Returns the stored list object itself, so changes made by the caller show up in this bean.
     * The list is null until setFilterOption is called.
     */
    public List<FilterOptionVo> getFilterOption() {
        return filterOption;
    }

    public void setFilterOption(List<FilterOptionVo> filterOption) {
        this.filterOption = filterOption;
    }
}
