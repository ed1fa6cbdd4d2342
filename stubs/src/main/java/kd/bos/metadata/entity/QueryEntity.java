// Stand-in for the host platform's query entity (kd.bos.metadata.entity.QueryEntity): a main entity, its joined
// entities and the selectable fields, from a query-entity schema file.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntity {

    private final String entityName;

    private final String entityAlias;

    private final List<JoinEntity> joinEntitys;

    private final List<QuerySelectField> selectFields;

    public QueryEntity(String entityName, String entityAlias, List<JoinEntity> joinEntitys, List<QuerySelectField> selectFields) {
        this.entityName = entityName;
        this.entityAlias = entityAlias;
        this.joinEntitys = joinEntitys;
        this.selectFields = selectFields;
    }

    /**
     * Number of the main entity.
     */
    public String getEntityName() {
        return entityName;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
