/*
 * Describes one join between two member entities of a search object. It extends the shared entity
 * relation bean with the search object key and the keys of the left and joined
 * hrss_schobjjoinentity rows.
 */
package kd.hrmp.hrss.common.model.searchobj;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

/**
 * 搜索对象成员间的关联关系(hrss_schobjentityrel)
 */
public class SchObjEntityRelation extends EntityRelationCommonBo {

    /**
     * 搜索对象主键
     */
    private String searchObjId;

    /**
     * 左侧成员(hrss_schobjjoinentity)主键
     */
    private String entityId;

    /**
     * 关联成员(hrss_schobjjoinentity)主键
     */
    private String joinEntityId;

    /**
     * All three keys are strings, so numeric primary keys have to be converted before they are
     * set.
     */
    public void setSearchObjId(String searchObjId) {
        this.searchObjId = searchObjId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }
}
