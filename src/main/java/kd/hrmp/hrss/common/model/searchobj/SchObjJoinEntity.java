/*
 * Describes one member entity of a search object. It extends the shared join entity bean with the
 * owning search object key, a localized entity name, a display name and two flags. The flags mark
 * whether this entity is a search target and whether it is the main entity of the label main query
 * object. Both flags are primitive booleans, so they read false until they are set.
 */
package kd.hrmp.hrss.common.model.searchobj;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 搜索对象的成员实体(hrss_schobjjoinentity)
 */
public class SchObjJoinEntity extends JoinEntityCommonBo {

    /**
     * 搜索对象主键
     */
    private String searchObjId;

    /**
     * 实体名称
     */
    private LocaleString entityName;

    /**
     * 显示名称: 实体名称加别名后缀
     */
    private String displayName;

    /**
     * 是否搜索目标
     */
    private boolean searchTarget;

    /**
     * 是否标签主查询对象的主实体
     */
    private boolean targetObjMainEntity;

    public String getSearchObjId() {
        return searchObjId;
    }

    public void setSearchObjId(String searchObjId) {
        this.searchObjId = searchObjId;
    }

    public LocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(LocaleString entityName) {
        this.entityName = entityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The bean does not build this text from entityName, so the caller must pass the finished
     * display name with its suffix.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isSearchTarget() {
        return searchTarget;
    }

    /**
     * Being primitive, this flag cannot express "unknown"; an entity not yet marked reads as not a
     * search target.
     */
    public void setSearchTarget(boolean searchTarget) {
        this.searchTarget = searchTarget;
    }

    public boolean isTargetObjMainEntity() {
        return targetObjMainEntity;
    }

    public void setTargetObjMainEntity(boolean targetObjMainEntity) {
        this.targetObjMainEntity = targetObjMainEntity;
    }
}
