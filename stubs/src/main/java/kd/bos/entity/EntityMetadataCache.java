// Stand-in for the host platform's runtime metadata cache (kd.bos.entity.EntityMetadataCache): entity types built
// from the schema files.
package kd.bos.entity;

import kd.bos.metadata.schema.EntitySchemas;

public class EntityMetadataCache {

    /**
     * The entity type of this number; throws when no schema file defines it.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = EntitySchemas.get().getEntityType(number);
        if (type == null) {
            throw new IllegalArgumentException("Entity '" + number + "' has no schema file (schema/" + number + ".json)");
        }
        return type;
    }
}
