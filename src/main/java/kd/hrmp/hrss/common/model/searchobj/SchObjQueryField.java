/*
 * Describes one query field of a search object. It extends the shared query field bean with the
 * search object key, a localized field name, the display name of the field's entity, and a flag
 * for fields of virtual entities. The flag is a primitive boolean that stays false unless it is
 * set.
 */
package kd.hrmp.hrss.common.model.searchobj;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * 搜索对象的查询字段(hrss_schobjqueryfield)
 */
public class SchObjQueryField extends QueryFieldCommonBo {

    /**
     * 搜索对象主键
     */
    private String searchObjId;

    /**
     * 字段名称
     */
    private LocaleString fieldName;

    /**
     * 所属实体名称(带别名后缀)
     */
    private String entityName;

    /**
     * 是否虚拟实体字段
     */
    private boolean virtualEntityField;

    public String getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(String searchObjId) {
        this.searchObjId = searchObjId;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * entityName is a plain String holding the already suffixed display text, while fieldName is a
     * LocaleString with one text per language.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }
}
