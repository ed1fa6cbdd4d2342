// Stand-in for the host platform's metadata store (kd.bos.metadata.dao.MetadataDao): entity and query-entity
// metadata read from the schema files; a schema's id is its "id" key, else its number.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.schema.EntitySchemas;

public class MetadataDao {

    /**
     * The metadata id of an entity number, or null when no schema has that number.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        // The category is ignored here; the host's store looks the id up within the given
        // category.
        JSONObject schema = EntitySchemas.get().getSchema(number);
        return schema == null ? null : idOf(schema);
    }

    public static Object readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    /**
     * The EntityMetadata of the schema with this id, or null.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        for (JSONObject schema : EntitySchemas.get().all()) {
            if (idOf(schema).equals(id)) {
                return new EntityMetadata(schema);
            }
        }
        return null;
    }

    private static String idOf(JSONObject schema) {
        return schema.getString("id") != null ? schema.getString("id") : schema.getString("number");
    }
}
