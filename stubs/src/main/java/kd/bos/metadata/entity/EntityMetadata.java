// Stand-in for the host platform's entity metadata (kd.bos.metadata.entity.EntityMetadata), read from a schema file.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.metadata.schema.EntitySchemas;

public class EntityMetadata {

    private final JSONObject schema;

    public EntityMetadata(JSONObject schema) {
        this.schema = schema;
    }

    /**
     * A QueryEntity for a query-entity schema, else the MainEntityType of the entity.
     */
    public Object getRootEntity() {
        JSONObject query = schema.getJSONObject("query");
        if (query == null) {
            return EntitySchemas.get().getEntityType(schema.getString("number"));
        }
        List<JoinEntity> joins = new ArrayList<>();
        JSONArray joinArray = query.getJSONArray("joins");
        for (int i = 0; joinArray != null && i < joinArray.size(); i++) {
            JSONObject join = joinArray.getJSONObject(i);
            joins.add(new JoinEntity(join.getString("entity"), join.getString("alias"), join.getString("name")));
        }
        List<QuerySelectField> fields = new ArrayList<>();
        JSONArray fieldArray = query.getJSONArray("selectFields");
        for (int i = 0; fieldArray != null && i < fieldArray.size(); i++) {
            JSONObject field = fieldArray.getJSONObject(i);
            fields.add(new QuerySelectField(field.getString("alias"), field.getString("name")));
        }
        String entity = query.getString("entity");
        return new QueryEntity(entity, query.getString("alias") == null ? entity : query.getString("alias"), joins, fields);
    }
}
