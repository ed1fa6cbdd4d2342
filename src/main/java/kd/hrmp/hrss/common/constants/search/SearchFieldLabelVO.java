/*
 * Carries one label field held in the scene design page cache: the label's key, code, name and
 * owning entity. Unlike the test page beans, the key is a boxed Long rather than a String.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * 场景设计页面缓存中的标签字段
 */
public class SearchFieldLabelVO {

    /**
     * 标签主键
     */
    private Long id;

    /**
     * 标签编码
     */
    private String number;

    /**
     * 标签名称
     */
    private String name;

    /**
     * 标签所属实体
     */
    private String entityNumber;

    /**
     * Returns a boxed Long, so unboxing it while no key has been set throws a
     * NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
